/*
 * Sends each log call straight to Android's `Log.println` on the calling thread, with no queue or
 * file. The tag is the tag's source when `repeat > 0`, and its root otherwise. `options.depth`
 * decides how much of thread, time and process is prefixed to the message. Subclasses can override
 * `tagName` and `formatMessage`.
 */
package io.renbeza.client.meta.logging2

import android.util.Log
import io.renbeza.client.meta.log.dateFormat
import io.renbeza.client.meta.logging.LogOptions2
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag
import io.renbeza.client.meta.logging.Logger3
import io.renbeza.client.meta.logging.settingsOf
import java.util.Date
import kotlin.math.abs

open class LogCatLogDelegate(
        override val options: LogOptions2 = LogCatOptions()
): Logger3 {

    /**
     * Uses Kotlin's default synchronized lazy, so it is built once.
     */
    private val description:String by lazy { "LogCatLogDelegate[${settingsOf(options).name}]" }
    fun describe():String = description

    open fun tagName(scope:LogScope, tag: LogTag, vararg args:Any?): String? = if (options.repeat > 0) tag.source else tag.root

    override fun log(scope:LogScope, tag: LogTag, message: String, throwable: Throwable?, vararg args: Any?) {
        Log.println(tag.pid, tagName(scope, tag, *args), formatMessage(scope, tag, message, throwable, *args))
    }

    open fun formatMessage(scope:LogScope, tag: LogTag, message: String, throwable: Throwable?, vararg args:Any?): String {
        val depth = options.depth
        // A depth of zero or less passes the message through untouched.
        if (depth <= 0) {
            return message
        }

        // no separator when the start of the message already holds a backslash
        val separator: String = if (message.subSequence(0, 64.coerceAtMost(message.length)).indexOfFirst { it == '\\' } >= 0) {
            ""
        } else {
            "\\"
        }

        // At depth 1, "hi" from thread "main" becomes "main\ hi"; depth 2 may add " ~time" after
        // the thread name; depth 3 and above prefix "process::".
        var tagName = tag.thread

        val buffer = when (depth) {
            1 -> StringBuilder()
            else -> {
                val timestamp = tag.timestamp
                if (timestamp != null) {
                    val ns = timestamp.toLong()
                    // The time note is added only when `timestamp` and `nanos` differ by more than
                    // 10*60*1000 = 600,000.
                    if (abs(ns - tag.nanos) > 10 * 60 * 1_000) {
                        // `SimpleDateFormat` is not thread-safe, so the shared formatter is used
                        // under its own monitor.
                        val time = synchronized(dateFormat) { dateFormat.format(Date(ns)) }
                        tagName += " ~" + time
                    }
                }
                when (depth) {
                    2 -> StringBuilder()
                    else -> StringBuilder().append(tag.process).append("::")
                }
            }
        }

        return buffer.append(tagName).append(separator).append(" ").append(message).toString()
    }

    override fun toString():String = describe()

}
