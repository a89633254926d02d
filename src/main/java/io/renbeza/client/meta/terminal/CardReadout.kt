package io.renbeza.client.meta.terminal

import io.renbeza.client.domain.AcquirerAid
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Scheme
import java.util.Objects

/**
 * The card the payment app read for a card transaction (its card data message): number, scheme,
 * token and AID, with the terminal's policy for that AID when the terminal has it configured.
 */
internal class CardReadout(
    val number: String,
    val scheme: Scheme,
    val token: String,
    override val aid: Aid,
    val configured: AcquirerAid?,
) : CardData {

    override val acquirerAid: AcquirerAid get() = configured ?: throw IllegalStateException("!configured: ${aid.aid}")

    override val consumerDevice: Boolean get() = false

    override fun hashCode(): Int = Objects.hash(number, scheme, token, aid)

    override fun equals(other: Any?): Boolean = other is CardReadout && (this === other
            || number == other.number && scheme == other.scheme && token == other.token && aid == other.aid)

    override fun toString(): String = "CardReadout(${aid.aid}, $scheme)"
}
