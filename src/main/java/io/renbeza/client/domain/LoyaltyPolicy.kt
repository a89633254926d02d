/*
 * Narrows Policy to loyalty tokens and adds an optional client compatibility.
 */
package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility

/**
 * [Policy] on [LoyaltyToken]s.
 *
 */
public interface LoyaltyPolicy: Policy {

    public val supported: ClientCompatibility?

}
