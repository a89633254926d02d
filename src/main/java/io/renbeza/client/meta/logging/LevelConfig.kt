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
        val trace: Int? get() = null
        val debug: Int? get() = null
        val info: Int? get() = null
        val error: Int? get() = null
        val warn: Int? get() = null
        val fatal: Int? get() = null
        val verbose: Int? get() = null
        val none: Int? get() = null
    }
}
