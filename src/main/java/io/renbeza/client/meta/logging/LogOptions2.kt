package io.renbeza.client.meta.logging

interface LogOptions2 {

    fun isEnabled(): Boolean

    /**
     * null means there is no fallback level.
     */
    fun getFallbackLevel(): Int? {
        return null
    }

    fun getDefaultLevel(): Int?

    fun getLevels(): Levels

    fun getMinLevel(): Int {
        return getLevels().min
    }

    fun getMaxLevel(): Int {
        return getLevels().max
    }

    fun getSeparator(): String {
        return DEFAULT_SEPARATOR
    }

    fun getTags(): TagResolver? {
        return null
    }

    /**
     * The depth and repeat defaults are both 1.
     */
    fun getDepth(): Int {
        return 1
    }

    fun getRepeat(): Int {
        return 1
    }

    /**
     * Each call returns a new timer; by default its first value is null and its second is the
     * current wall-clock millis.
     */
    fun getTimer(): () -> Pair<Long?, Long> {
        return { null to System.currentTimeMillis() }
    }

    fun <T : LogOptions2> get(clazz: Class<T>): T? {
        return if (clazz.isInstance(this)) clazz.cast(this) else null
    }

}
