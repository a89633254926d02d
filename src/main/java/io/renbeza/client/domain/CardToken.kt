package io.renbeza.client.domain

import io.renbeza.client.meta.ShortLived

/**
 * A card token, representing a card at a payment provider.
 */
@ShortLived
interface CardToken {

    /** The token as issued by the payment service provider. */
    val token: String

    val provider: PaymentServiceProvider

    /**
     * Returns the same value as provider.
     */
    @Deprecated("As of 1.5.6, use provider", ReplaceWith("provider"))
    val paymentServiceProvider: PaymentServiceProvider get() = provider

    /**
     * Equality that can optionally ignore case; plain equals takes no such flag.
     */
    fun equals(other: Any?, ignoreCase: Boolean): Boolean

    override fun hashCode(): Int

    override fun equals(other: Any?): Boolean

    override fun toString(): String

}
