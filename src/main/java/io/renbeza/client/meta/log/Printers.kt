/*
 * Provides two LogSink implementations. One discards everything. The other writes to the Android
 * Log at error priority, whatever the type, and adds one line per argument.
 */
package io.renbeza.client.meta.log

import android.util.Log

internal object Printers {

    /**
     * Logger2.defaultPrinter points at this sink, so print-failure reports are discarded.
     */
    val noopPrinter = object : LogSink {
        override fun log(type: Int, tag: LogRecord, message: String, t: Throwable?, args: Array<out Any?>?) = Unit
        override fun log(type: Int, tag: String, message: String, t: Throwable?, args: Array<out Any?>?) = Unit
    }

    @Suppress("unused")
    val logcatPrinter = object : LogSink {

        // For args ["x", null] this adds "- arg 0: x (java.lang.String)" and "- arg 1: null
        // (null)".
        override fun log(type: Int, tag: LogRecord, message: String, t: Throwable?, args: Array<out Any?>?) {
            Log.e(tag.tag, message, t)
            args?.forEachIndexed { i, arg -> Log.e(tag.tag, "- arg $i: $arg (${arg?.javaClass?.name})") }
        }

        // Same output as the LogRecord overload, with the plain string as the tag.
        override fun log(type: Int, tag: String, message: String, t: Throwable?, args: Array<out Any?>?) {
            Log.e(tag, message, t)
            args?.forEachIndexed { i, arg -> Log.e(tag, "- arg $i: $arg (${arg?.javaClass?.name})") }
        }

    }


}
