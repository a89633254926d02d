/*
 * Shared helpers for the logging package. They provide a UTC timestamp formatter, a fallback that
 * sends internal diagnostics to Logger2's default printer with a null tag or message replaced by
 * "null", and a guarded call into a ValueFormatter that turns failures into logged errors and a
 * null result.
 */
package io.renbeza.client.meta.log

import io.renbeza.client.meta.logging.ValueFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal const val nullText = "null"

/**
 * SimpleDateFormat is not thread-safe, so formatTime locks on this shared instance.
 */
internal val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

internal fun log(tag: String?, msg: String?, t: Throwable?, type: Int = 2, args: Array<out Any?>? = null) {
    Logger2.defaultPrinter.log(type, tag ?: nullText, msg ?: nullText, t, args)
}

internal fun formatTime(time: Long) = synchronized(dateFormat) {
    dateFormat.format(Date(time))
}

internal fun convertValue(e: ValueFormatter, locale: Locale, leveler: Leveler, value: Any?, level: Int, tag: String?, alternate: Boolean, index: Int?): String? {
    return convertSafely(e, locale, leveler, value, level, tag, alternate, index)
}

internal fun convertSafely(formatter: ValueFormatter, locale: Locale, leveler: Leveler, value: Any?, level: Int, tag: String?, alternate: Boolean, index: Int?): String? {
    // A null value skips the formatter. Any Throwable from the formatter is logged with type 1 and
    // the value as argument, and also yields null, so callers fall back to their own text.
    return if (value == null) {
        null
    } else {
        try {
            formatter.format(locale, leveler, level, tag ?: nullText, value, alternate, index)
        } catch (failed: Throwable) {
            log(tag, "Conversion error: $formatter", failed, 1, arrayOf(value))
            return null
        }
    }
}
