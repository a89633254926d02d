package io.renbeza.client.domain

import io.renbeza.client.meta.ShortLived

/**
 * A loyalty token for lookup of a stored payment account by the service provider.
 */
@ShortLived
public interface LoyaltyToken: LoyaltyId {

    /** The service provider specific token. */
    public val token: String

    /** The Application IDentifier (AID).*/
    public val aid: Aid

    /**
     * Implementations must define equality and hashing consistently with each other.
     */
    public override fun hashCode(): Int

    public override fun equals(other: Any?): Boolean

    /** Gets the payment card scheme the current [token] represents */
    public val scheme: Scheme;

    /** Payment card's partial PAN. */
    public val partialPan: String

    /** Gets the acquirer specific Application ID associated with current [token]. */
    public val acquirerAid: AcquirerAid

    /**
     * Kept as an alias that always returns the same value as token, so existing callers keep
     * working.
     */
    @Deprecated("As of 1.5.5, use token", ReplaceWith("token"))
    public val id: String get() = token

}
