/*
 * Contract for a tip variant: total or tip, before or after the tap, plus an unknown flag.
 */
package io.renbeza.client.domain

interface TippingVariant {

    val total: Boolean?

    val beforeTap: Boolean?

    val unknown: Boolean

    val name: String

    override fun toString(): String

}
