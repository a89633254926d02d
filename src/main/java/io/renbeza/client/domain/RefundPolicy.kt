package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility

/**
 * Whether a refund must be linked to the payment it refunds. A `null` [linked] means unknown.
 */
public interface RefundPolicy : Policy {

    public val linked: ClientCompatibility?

}
