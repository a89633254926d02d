package io.renbeza.client.meta.logging

/**
 * Levels with optional thresholds per severity; each is `null` unless overridden.
 */
interface LevelConfig : Levels {
    /**
     * Implementations must supply thresholds; only the individual values default to null.
     */
    val thresholds: LevelThresholds
    interface LevelThresholds {
        fun getTrace(): Int? = null
        fun getDebug(): Int? = null
        fun getInfo(): Int? = null
        fun getError(): Int? = null
        fun getWarn(): Int? = null
        fun getFatal(): Int? = null
    }
}
