package io.renbeza.client.domain

/**
 * Sealed, so implementations must live in this module and package, such as PaymentProcessors.
 */
public sealed interface PaymentProcessor {

    /**
     * The processor name.
     */
    public val name: String

    /**
     * True if this processor is unknown.
     */
    public val unknown: Boolean

    public override fun toString(): String

}
