/*
 * Holds a refund policy's processor, linked compatibility and derived flag, and compares policies
 * by all three.
 */
package io.renbeza.client.meta.terminal

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.RefundPolicy

import java.util.Objects

class RefundPolicyImpl(
    override val processor: PaymentProcessor? = null,
    override val linked: ClientCompatibility? = null,
    override val derived: Boolean
) : RefundPolicy {

    /**
     * Turns a nullable flag into a compatibility: null stays null, true becomes FULL and false
     * becomes NONE.
     */
    constructor(
        processor: PaymentProcessor?,
        linked: Boolean?,
        derived: Boolean
    ) : this(processor,
        if (linked == null) null else if (linked) ClientCompatibility.FULL else ClientCompatibility.NONE, derived)

    override fun hashCode() = Objects.hash(processor, linked, derived)

    override fun equals(other: Any?) = other is RefundPolicyImpl && (this === other
            || this.processor == other.processor && this.derived == other.derived && this.linked == other.linked)

    /**
     * Prints linked with a trailing * when derived, or unknown when linked is null; processor is
     * left out.
     */
    override fun toString() = (linked?.toString()?.let { "$it${if (derived) "*" else ""}" } ?: "unknown")

}
