/*
 * Turns toast requests into log lines, not on-screen toasts: the text is trimmed, blank messages
 * are dropped, and the rest is tagged with its duration and written to ComponentLogger and logcat.
 */
package com.veltevel.data.log

import android.content.Context
import android.util.Log

/** Records toast messages through [ComponentLogger] and logcat. */
object TillToast {
    const val LENGTH_SHORT = 0
    const val LENGTH_LONG = 1

    fun show(context: Context, message: CharSequence, duration: Int = LENGTH_SHORT) {
        val text = message.toString().trim()
        if (text.isEmpty()) return
        logMessage(context, text, duration)
    }

    fun show(context: Context, messageResId: Int, duration: Int = LENGTH_SHORT) {
        show(context, context.getString(messageResId), duration)
    }

    private fun logMessage(context: Context, text: String, duration: Int) {
        // Any duration other than LENGTH_LONG, including unknown values, is labelled SHORT.
        val dur = if (duration == LENGTH_LONG) "LONG" else "SHORT"
        val line = "[$dur] $text"
        ComponentLogger.log(context.applicationContext, ComponentLogger.Component.Toast, line)
        Log.i("TillToast", line)
    }
}
