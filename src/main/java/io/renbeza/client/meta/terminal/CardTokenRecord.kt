package io.renbeza.client.meta.terminal

import io.renbeza.client.domain.CardToken
import io.renbeza.client.domain.PaymentServiceProvider
import java.util.Objects

/** A card token as the Renbeza app reports it with a transaction. */
class CardTokenRecord(
    override val token: String,
    override val provider: PaymentServiceProvider,
) : CardToken {

    override fun equals(other: Any?, ignoreCase: Boolean): Boolean =
        other is CardToken && (this === other || token.equals(other.token, ignoreCase) && provider == other.provider)

    override fun equals(other: Any?): Boolean = equals(other, false)

    override fun hashCode(): Int = Objects.hash(token, provider)

    override fun toString(): String = "CardToken[$provider]"
}
