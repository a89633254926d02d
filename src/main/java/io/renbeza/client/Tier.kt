package io.renbeza.client

import java.util.Locale

/**
 * Represents where to bind to the target application.
 */
enum class Tier {

    /**
     * toString gives "local" or "remote" regardless of the device locale.
     */
    LOCAL,

    REMOTE;

    /**
     * Returns whether this is a [LOCAL] tier or not.
     */
    val local
        inline get() = this == LOCAL

    /**
     * Returns the lowercase name associated to this tier.
     */
    override fun toString(): String =
            name.lowercase(Locale.US)
}
