package io.renbeza.client.domain

/**
 * Marker for compatible loyalty identity.
 *
 * @see LoyaltyToken
 *
 */
@Deprecated("As of 1.5.5, use LoyaltyToken", ReplaceWith("LoyaltyToken"))
public sealed interface LoyaltyId
