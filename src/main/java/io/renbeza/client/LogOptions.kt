/*
 * Holds an optional log level and output type plus a deprecated dir. Every secondary constructor
 * delegates to the primary one, passing null for the values it omits. Equality and hashing cover
 * all three values, while toString leaves out outputType.
 */
package io.renbeza.client

import java.io.File
import java.util.Objects

/**
 * Logging options of a request: an optional log level and an optional [OutputType].
 *
 * @param [logLevel] log level or null
 * @param [outputType] output type or null
 */
open class LogOptions @Deprecated("As of 1.6.1, the use of 'dir' is deprecated", ReplaceWith("LogOptions(logLevel, outputType)")) constructor(
    logLevel: Int? = null,
    outputType: OutputType<*>? = null,
    @Deprecated("As of 1.6.1, the use of 'dir' is deprecated")
    open val dir: File?,
) {
    /**
     * These are open, and equals and hashCode read them through their getters, so a subclass
     * override changes equality.
     */
    open val logLevel = logLevel
    open val outputType = outputType

    @JvmOverloads
    constructor(logLevel: Int? = null, outputType: OutputType<*>? = null) : this(logLevel, outputType, null)

    @Deprecated("As of 1.6.1, the use of 'dir' is deprecated", ReplaceWith("LogOptions(logLevel, outputType)"))
    constructor(dir: File) : this(null, null, dir)

    @Deprecated("As of 1.6.1, the use of 'dir' is deprecated", ReplaceWith("LogOptions(logLevel, outputType)"))
    constructor(logLevel: Int?, dir: File?) : this(logLevel, null, dir)

    /**
     * Final, so a subclass instance equals a LogOptions with the same three values.
     */
    final override fun equals(other: Any?) = when {
        other !is LogOptions -> false
        this === other -> true
        else -> logLevel == other.logLevel && outputType == other.outputType && dir == other.dir
    }

    override fun toString() = when {
        // Also yields an empty string when only outputType is set. LogOptions(3) prints "3", and
        // level 3 with a dir prints "3 - " followed by the dir.
        logLevel == null && dir == null -> ""
        logLevel == null -> "$dir"
        dir == null -> logLevel.toString()
        else -> "$logLevel - $dir"
    }

    /**
     * Hashes the same three fields equals compares, so equal instances hash equally.
     */
    final override fun hashCode(): Int = Objects.hash(dir, logLevel, outputType)
}
