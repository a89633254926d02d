/*
 * Holds a loyalty token with its scheme, partial PAN and AIDs as read-only properties.
 */
package io.renbeza.client.meta.terminal

import io.renbeza.client.domain.AcquirerAid
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme

import java.util.Objects

/**
 * Default [LoyaltyToken] implementation.
 */
class LoyaltyTokenValue(
        override val token: String,
        override val scheme: Scheme,
        override val partialPan: String,
        override val aid: Aid,
        override val acquirerAid: AcquirerAid
) : LoyaltyToken {

    /**
     * Equality and hash cover token, scheme, partialPan and aid but not acquirerAid, so tokens
     * differing only in acquirerAid compare equal.
     */
    override fun equals(other: Any?) = (other is LoyaltyTokenValue) && (this === other || scheme == other.scheme && partialPan == other.partialPan && aid == other.aid && token == other.token)
    override fun hashCode() = Objects.hash(token, scheme, partialPan, aid)
    override fun toString() = "$token-$scheme"

}
