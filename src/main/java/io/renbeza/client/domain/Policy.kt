/*
 * Sealed base for policies, stating whether one is derived and for which processor.
 */
package io.renbeza.client.domain

public sealed interface Policy {

    public val derived: Boolean
    public val processor: PaymentProcessor?

}
