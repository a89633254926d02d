/*
 * Represents a loyalty policy as a processor, a compatibility level and a derived flag, with a
 * secondary constructor that turns a nullable support flag into a compatibility level.
 */
package io.renbeza.client.meta.terminal

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.LoyaltyPolicy
import io.renbeza.client.domain.PaymentProcessor

import java.util.Objects

/**
 * Default [LoyaltyPolicy] implementation.
 */
class ProcessorPolicy(
        override val processor: PaymentProcessor? = null,
        override val supported: ClientCompatibility? = null,
        override val derived: Boolean
) : LoyaltyPolicy {

    // A known support flag maps to full or no compatibility, an unknown one stays unknown.
    constructor(supported: Boolean?, processor: PaymentProcessor? = null, derived: Boolean): this(processor, when (supported) {
        null -> null
        true -> ClientCompatibility.FULL
        false -> ClientCompatibility.NONE
    }, derived)

    override fun equals(other: Any?) = (other is ProcessorPolicy) && (this === other || processor == other.processor && derived == other.derived && supported == other.supported)
    override fun hashCode() = Objects.hash(processor, supported, derived)

    /**
     * An unknown level prints as "unknown" whatever derived is; otherwise the level's string form
     * is printed, followed by an asterisk when derived is true.
     */
    override fun toString() = supported.let { if (it == null) "unknown" else "$it${if (derived) "*" else ""}" }

}
