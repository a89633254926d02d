package io.renbeza.client

/**
 * Describes the client stickiness level. */

enum class ClientStickiness {

    /**
     * Declaration order sets ordinal and compareTo, so reordering entries changes how levels
     * compare.
     */
    NONE,

    LOW,

    MEDIUM,

    HIGH,

    MAXIMUM
}
