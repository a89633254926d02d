/*
 * Settings a logger reads: whether it is enabled, levels and their range, tag resolution,
 * separator, depth, repeat and a clock; most have defaults.
 */
package io.renbeza.client.meta.logging

interface LogOptions2 {

    val isEnabled: Boolean

    val fallbackLevel: Int? get() {
        return null
    }

    val defaultLevel: Int?

    /** The level lines printed with println are logged at: the default level, else INFO (4). */
    val printlnLevel: Int get() {
        return defaultLevel ?: 4
    }

    val levels: Levels

    val minLevel: Int get() {
        return levels.min
    }

    val maxLevel: Int get() {
        return levels.max
    }

    val separator: String get() {
        return DEFAULT_SEPARATOR
    }

    val tags: TagResolver? get() {
        return null
    }

    val depth: Int get() {
        return 1
    }

    val repeat: Int get() {
        return 1
    }

    /**
     * Default yields a null first value with the current wall-clock time in milliseconds.
     */
    val timer: () -> Pair<Long?, Long> get() {
        return { null to System.currentTimeMillis() }
    }

    /**
     * Returns these options cast to the asked type when they implement it, else null.
     */
    operator fun <T : LogOptions2> get(clazz: Class<T>): T? {
        return if (clazz.isInstance(this)) clazz.cast(this) else null
    }

}
