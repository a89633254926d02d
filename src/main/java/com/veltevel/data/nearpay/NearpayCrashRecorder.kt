/*
 * Keeps only the latest Near Pay failure. record logs a formatted message and overwrites the
 * stored message and its timestamp in a private preferences file, and lastMessage reads that
 * message back.
 */
package com.veltevel.data.nearpay

import android.content.Context
import android.util.Log

/** Persists the last Near Pay failure in shared preferences. */
object NearpayCrashRecorder {
    private const val PREFS = "nearpay_crash"
    private const val KEY_MESSAGE = "last_message"
    private const val KEY_AT = "last_at"
    private const val TAG = "NearpayCrashRecorder"

    fun record(context: Context, throwable: Throwable, tag: String = "Nearpay") {
        val message = buildString {
            append(tag)
            append(": ")
            append(throwable.javaClass.simpleName)
            throwable.message?.let { append(" — ").append(it) }
            append('\n')
            // Keeps only the first 4000 characters of the stack trace, which bounds the stored
            // string.
            append(Log.getStackTraceString(throwable).take(4000))
        }
        Log.e(TAG, message)
        // apply updates the values in memory at once and writes them to disk in the background.
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MESSAGE, message)
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns null when nothing has been recorded.
     */
    fun lastMessage(context: Context): String? =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MESSAGE, null)
}
