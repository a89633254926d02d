package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility

/**
 * Each AID lookup has three forms. Implementations provide configuredOrNull and supportedOrNull,
 * and the forms that take a default are built on them.
 */
interface TerminalPolicy : Policy {

    /**
     * The configured application identifiers.
     */
    val configuredApplicationIds: Map<String, AcquirerAid>

    /** @see [configuredApplicationIds] */
    fun configured(aid: String): AcquirerAid?

    /**
     * See [configured]. Returns [default] if no configured AID is found.
     */
    fun configured(aid: String, default: AcquirerAid?): AcquirerAid? {
        // Falls back to default only when no AID is configured. A null default makes this the same
        // as configuredOrNull.
        return configuredOrNull(aid) ?: default
    }

    /**
     * See [configured]. Returns null if no configured AID is found.
     */
    fun configuredOrNull(aid: String): AcquirerAid?

    /** The applications supported by the terminal. */
    val supportedApplicationIds: Map<String, Aid>

    /** @see supportedApplicationIds */
    fun supported(aid: String): Aid?

    /**
     * See [supported]. Returns [default] if no supported AID is found.
     */
    fun supported(aid: String, default: Aid?): Aid? {
        // Same fallback rule as configured(aid, default).
        return supportedOrNull(aid) ?: default
    }

    /**
     * See [supported]. Returns null if no supported AID is found.
     */
    fun supportedOrNull(aid: String): Aid?

    /** The compatibility of this policy. */
    val compatibility: ClientCompatibility

    /** The cancellation policy. */
    val cancellationPolicy: CancellationPolicy

    /** The refund policy. */
    val refundPolicy: RefundPolicy?

    /** The loyalty policy. */
    val loyaltyPolicy: LoyaltyPolicy?
}
