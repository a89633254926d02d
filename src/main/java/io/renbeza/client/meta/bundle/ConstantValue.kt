package io.renbeza.client.meta.bundle

import io.renbeza.client.meta.util.Named

/**
 * Placeholder for a constant name that is not among the known values. unknown is always true.
 * Abstract rather than sealed: the payment processor placeholder has to live in the package of the
 * sealed PaymentProcessor.
 */
internal abstract class ConstantValue(override val name: String) : Named {

    val unknown = true

    /**
     * Equality is by identity. ConstantRegistry keeps one cached instance per type and name, so
     * the same name resolved there yields the same object. Hashing by name stays consistent,
     * because identical objects share a name.
     */
    override fun equals(other: Any?): Boolean {
        return this === other
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return "*$name"
    }

}
