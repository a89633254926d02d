package io.renbeza.client.domain

import io.renbeza.client.meta.ShortLived

/**
 * Card data.
 */
@ShortLived
interface CardData {

    /** The AID of the card. */
    val aid: Aid

    /** The acquirer policy for the AID of the card. */
    val acquirerAid: AcquirerAid

    /** Whether the card is a consumer device. */
    val consumerDevice: Boolean

    /**
     * Equality, hashing and text form are part of this interface's declared contract.
     */
    override fun hashCode(): Int
    override fun equals(other: Any?): Boolean
    override fun toString(): String

}
