package io.renbeza.client.meta.logging

import android.util.Log

/** Whether this logger logs at [Log.VERBOSE]; false without a logger. */
val Logger2?.isVerbose: Boolean get() = this != null && isLoggable(Log.VERBOSE)

/** Whether this logger logs at [Log.WARN]; false without a logger. */
val Logger2?.isWarn: Boolean get() = this != null && isLoggable(Log.WARN)

/** Whether this logger logs at [Log.ERROR]; false without a logger. */
val Logger2?.isError: Boolean get() = this != null && isLoggable(Log.ERROR)

/** The level settings of [options]: its levels at its minimum level. */
fun settingsOf(options: LogOptions2): Levelable = options.atLevelOrDefault()
