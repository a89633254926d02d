/*
 * Supplies logcat options for LogOptions2: a minimum level, tag separator, timer and level table
 * whose levels are Android Log priorities. LogCatLevels maps level names to Log constants and
 * back. All instances share one LogCatLevels table and one lazily created LogCatLevelValues for
 * thresholds. withLevel derives a copy with another minimum level that keeps the separator, timer,
 * defaultLevel, isEnabled and depth.
 */
package io.renbeza.client.meta.logging2

import android.util.Log
import io.renbeza.client.meta.logging.LevelConfig
import io.renbeza.client.meta.logging.LogOptions2
import kotlin.Lazy
import kotlin.LazyThreadSafetyMode
import kotlin.Pair

open class LogCatOptions @JvmOverloads constructor(
    private val tagSeparator: String = "-",
    private val logLevel: Int = Log.WARN,
    timeProvider: (() -> Pair<Long?, Long>)? = null,
) : LogOptions2 {

    /**
     * Without a timeProvider, the timer from LogOptions2 is used.
     */
    private val timeProviderOrDefault = timeProvider ?: super.timer

    private val levelsProvider: LogCatLevels = DEFAULT_LEVELS

    override val minLevel: Int
        get() = logLevel

    override val separator: String
        get() = tagSeparator

    override val defaultLevel: Int?
        get() = if (depth > 0) 3500 else 4000

    override val timer: () -> Pair<Long?, Long>
        get() = timeProviderOrDefault

    override val isEnabled: Boolean = true

    override val levels: LogCatLevels
        get() = levelsProvider

    fun atLevel(level: Int): LogCatOptions = withLevel(level)

    // Copies these options with another level, keeping the current values of the other settings
    fun withLevel(level: Int): LogCatOptions =
        if (level == minLevel) this
        else object : LogCatOptions(separator, level, timer) {
            /**
             * These values are read from the original once, when the copy is built.
             */
            override val defaultLevel: Int? = this@LogCatOptions.defaultLevel
            override val isEnabled: Boolean = this@LogCatOptions.isEnabled
            override val depth: Int = this@LogCatOptions.depth
        }

    override fun toString(): String = "LogCatOptions[${DEFAULT_LEVELS.nameOf(minLevel)}; $levels]"

    companion object {
        private val VERBOSE_LEVEL: Int = Log.VERBOSE
        private val ERROR_LEVEL: Int = Log.ERROR

        val DEFAULT_LEVELS: LogCatLevels = LogCatLevels()

        /**
         * With PUBLICATION mode, racing first reads may each build an instance, but only one is
         * published and every thread then sees that one.
         */
        private val LAZY_LEVELS: Lazy<LogCatLevelValues> =
            lazy(LazyThreadSafetyMode.PUBLICATION) { LogCatLevelValues() }
    }

    class LogCatLevels : LevelConfig {
        override fun toString(): String =
            "LogCatLevels[$ERROR_LEVEL=${nameOf(ERROR_LEVEL)}; $VERBOSE_LEVEL=${nameOf(VERBOSE_LEVEL)}]"

        /**
         * Names are trimmed and lowercased, so " WARN " gives Log.WARN, "none" gives Int.MIN_VALUE
         * and an unknown name gives defaultLevel.
         */
        override fun levelOf(name: String, defaultLevel: Int?): Int? = when (name.lowercase().trim()) {
            "none" -> thresholds.none
            "error" -> Log.ERROR
            "warn" -> Log.WARN
            "info" -> Log.INFO
            "debug" -> Log.DEBUG
            "verbose" -> Log.VERBOSE
            else -> defaultLevel
        }

        /**
         * Padding is to 7 characters, the length of "verbose", so "warn" becomes "warn   "; levels
         * without a name stay null either way.
         */
        override fun nameOf(level: Int, pad: Boolean): String? = when (level) {
            Log.ERROR -> "error"
            Log.WARN -> "warn"
            Log.INFO -> "info"
            Log.DEBUG -> "debug"
            Log.VERBOSE -> "verbose"
            thresholds.none -> "none"
            else -> null
        }.let { name -> if (pad) name?.padEnd(7) else name }

        /**
         * max is the most verbose level, Log.VERBOSE (2), although it is numerically below min,
         * Log.ERROR (6).
         */
        override val max: Int
            get() = VERBOSE_LEVEL
        override val min: Int
            get() = ERROR_LEVEL // least verbose

        override val thresholds: LevelConfig.LevelThresholds
            get() = LAZY_LEVELS.value
    }

    class LogCatLevelValues(
        override val error: Int = Log.ERROR,
        override val warn: Int = Log.WARN,
        override val info: Int = Log.INFO,
        override val debug: Int = Log.DEBUG,
        override val verbose: Int = Log.VERBOSE,
        override val none: Int = Int.MIN_VALUE,
    ) : LevelConfig.LevelThresholds
}
