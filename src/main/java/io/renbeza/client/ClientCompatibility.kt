package io.renbeza.client

/**
 * Describes the client compatibility level.
 */

enum class ClientCompatibility {

    /** No compatibility. */

    NONE,

    /** Partial compatibility. */

    PARTIAL,

    /** Full compatibility. */

    FULL
}
