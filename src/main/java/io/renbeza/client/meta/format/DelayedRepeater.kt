package io.renbeza.client.meta.format

import android.os.Handler

/** Interval between offload checks. */
internal const val REPEAT_INTERVAL_MS = 10L * 60 * 1000

/** Lines per chunk for string output. */
internal const val DEFAULT_CHUNK_SIZE = 200

/** Name of the progress file in the log directory. */
internal const val PROGRESS_FILE_NAME = "progress"

/**
 * Schedules action on handler. It keeps repeating only while action returns true.
 */
internal fun scheduleRepeating(handler: Handler,
    delayMillis: Long,
    action: (Runnable) -> Boolean): Handler = postRepeating(handler, delayMillis, action)

private fun postRepeating(handler: Handler,
    delayMillis: Long,
    action: (Runnable) -> Boolean): Handler {

    // Runs the action after one minute, then repeats it every delayMillis as long as it returns true.
    object : Runnable {
        /**
         * Returning false stops the reposting for good; nothing reschedules it.
         */
        override fun run() {
            if (action(this)) {
                handler.postDelayed(this, delayMillis)
            }
        }
    }.let { handler.postDelayed(it, 60000L) }

    return handler
}
