/*
 * Builds default loggers that write to logcat through LogCatLogDelegate. getDefaultLogger wraps a
 * new LoggerFactory in a ConfigurableLogger whose toString names that factory. getDefaultLog
 * returns that logger's log, and @JvmOverloads gives Java callers overloads for the defaulted
 * parameters.
 */
package io.renbeza.client.meta.logging2

import android.util.Log
import io.renbeza.client.meta.logging.ConfigurableLogger
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.LoggerFactory

const val MAX_SEVERITY = 7

/**
 * With the defaults, output goes to logcat under root tag "renbeza" with severity Log.WARN.
 */
@JvmOverloads
fun getDefaultLogger(
    severity: Int = Log.WARN,
    baseTag: String = "renbeza",
    tag: String? = null,
): ConfigurableLogger {
    val factory =
        LoggerFactory(LogCatLogDelegate(), baseTag = baseTag, tag = tag,
            severity)
    return object : ConfigurableLogger(factory) {
        override fun toString(): String = "LogCatProvider[$factory]"
    }
}

@JvmOverloads
fun getDefaultLog(
    severity: Int = Log.WARN,
    baseTag: String = "renbeza",
    tag: String? = null,
): Logger2 = getDefaultLogger(severity, baseTag, tag).log
