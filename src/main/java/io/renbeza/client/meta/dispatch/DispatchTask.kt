/*
 * Wraps an action on a subject as a no-argument function, so it can be queued and run later. When
 * invoked, it runs the action unless the subject reports itself disposed. While the action runs,
 * the callback id is held in the request's pending chunks. Afterwards a CallbackRecord with the
 * start time and outcome goes to the request's queue and to the monitor's stats. A disposed
 * subject is not acted on; a warning is logged instead, if the current logger allows WARN.
 */
package io.renbeza.client.meta.dispatch

import android.util.Log
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.util.isDisposed

internal class DispatchTask<S : Any>(

    private val subject: S,
    private val callbackId: Int,
    private val request: ClientRequest?,
    private val blocking: Boolean,
    private val monitor: MonitoredHandler?,
    private val name: String,
    private val action: (S) -> Unit

) : () -> Unit {

    override fun invoke() {

        val disposed = subject.isDisposed(false)
        // Callback id 110 runs even when the subject is disposed; any other id is only logged.
        if (!disposed || callbackId == 110) {

            request?.pendingChunks?.add(callbackId)
            val start = System.currentTimeMillis()

            try {
                action(subject)

            } catch (e: Throwable) {
                CallbackDispatcher.setPendingFailure(e to false)

            } finally {
                // Runs whether or not the action threw, so the record, the queue removal and
                // raiseSuppressed all happen on every executed path.
                val resolution = CallbackDispatcher.takePendingFailure()
                val (fatal, suppressed) = resolution

                val stat = CallbackRecord(callbackId, start, "exec", CallbackDispatcher.isClientResumed(), blocking, disposed, fatal)
                request?.let { QueueHelper.enqueue(it, stat).remove(callbackId) }
                monitor?.execStats?.record(stat)

                CallbackDispatcher.raiseSuppressed(callbackId, fatal, suppressed)
            }

        } else {
            val logger = CallbackDispatcher.currentLogger
            if (logger != null && logger.isLoggable(Log.WARN)) {
                val described = subject.toString()
                val uid = request?.id ?: described
                val cause = IllegalStateException("!dispatch: $name ~ $uid", null).withAppSwitchTraceOf(CallbackDispatcher.currentClient)
                val logEntry = logger.toLogMessage(cause, "Cannot dispatch, disposed: %s ~ %s", name, described)
                if (logEntry is LogEvent) {
                    logger.log(logger.tag, Log.WARN, logEntry)
                } else if (logEntry != null) {
                    logger.log(logger.tag, Log.WARN, logEntry)
                }
            }
        }
    }
}
