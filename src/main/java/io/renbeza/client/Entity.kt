package io.renbeza.client

import java.util.Locale

/**
 * The named entity running.
 */
enum class Entity {

    POS,

    POS_LINK,

    CLOUD,

    APP;

    /**
     * Returns [REMOTE][Tier.REMOTE] for the [CLOUD] and [APPLICATION][Entity.APP] entities and otherwise [LOCAL][Tier.LOCAL].
     */
    val tier: Tier
        get() = when (this) {
            // Only the two point-of-sale entities are local; any other entity falls to REMOTE.
            POS, POS_LINK -> Tier.LOCAL
            else -> Tier.REMOTE
        }

    /**
     * For example, POS_LINK prints as "pos_link".
     */
    override fun toString(): String = name.lowercase(Locale.US)
}
