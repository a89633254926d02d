/*
 * A name-backed TippingVariant whose companion registry indexes every TippingVariants constant by
 * name.
 */
package io.renbeza.client.meta.bundle

import io.renbeza.client.domain.TippingVariant
import io.renbeza.client.domain.TippingVariants

internal class TippingVariantMeta(name: String) : ConstantValue(name), TippingVariant {

    /**
     * Void? can hold only null, so total and beforeTap always return null.
     */
    val totalVoid: Void? = null
    val beforeTapVoid: Void? = null
    override val total: Boolean? get() = totalVoid as Boolean?
    override val beforeTap: Boolean? get() = beforeTapVoid as Boolean?

    companion object : KeyedRegistry<TippingVariant> {
        override val entries = TippingVariants.values().associateBy { it.name }
    }

}
