/*
 * Runs one caller callback as a deferred task and records how it went. If the target is disposed,
 * the task only logs a level-5 warning and stops, unless the code is 110. Otherwise the code is
 * marked pending on the request, and the callback gets the chained request and the outcome. On
 * both success and failure, a CallbackRecord with start time, resumed flag and any failure then
 * goes to the request and to the handler's exec stats. Only after that is the failure passed to
 * raiseSuppressed.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.CallerCallback
import io.renbeza.client.Request
import io.renbeza.client.meta.util.isDisposed

internal class CallbackTask(
    private val target: Any,
    private val code: Int,
    private val result: ClientRequest?,
    private val flag: Boolean,
    private val naming: MonitoredHandler?,
    private val label: String,
    private val callback: CallerCallback<Request>,
    private val chained: ClientRequest,
    private val outcome: ResponseOutcome?
) : () -> Unit {
    override fun invoke() {
        run {
            // disposed is read once, before the callback runs, so a code-110 dispatch to a
            // disposed target still runs and its record carries disposed = true.
            target.isDisposed(false).let { disposed ->
                // Code 110 is still dispatched after the target was disposed.
                if (disposed && code != 110) {
                    CallbackDispatcher.currentLogger?.let { logger ->
                        if (logger.isLoggable(5)) {
                            val disposedObj = target.toString()
                            val status = "!dispatch: " + label + " ~ " + (result?.id ?: disposedObj)
                            val event = logger.toLogMessage(
                                IllegalStateException(status, null).withAppSwitchTraceOf(CallbackDispatcher.currentClient),
                                "Cannot dispatch, disposed: %s ~ %s",
                                label,
                                disposedObj
                            )
                            event?.let { logger.log(logger.tag, 5, it) }
                        }
                    }
                    return
                }
                // The code is added before the callback runs, and the finally block later calls
                // remove(code) on whatever QueueHelper.enqueue returns.
                result?.pendingChunks?.add(code)
                System.currentTimeMillis().also { start ->
                    try {
                        callback.invoke(this@CallbackTask.chained, this@CallbackTask.outcome)
                    } catch (e: Throwable) {
                        // Recorded here, reported after the stats are updated.
                        CallbackDispatcher.setPendingFailure(e to false)
                    } finally {
                        // This runs on success and failure alike, and t is whatever
                        // takePendingFailure yields, so a Throwable stored by the catch above
                        // reaches the record and raiseSuppressed.
                        val (t, suppressedFailure) = CallbackDispatcher.takePendingFailure()
                        val resumed = CallbackDispatcher.isClientResumed()
                        CallbackRecord(
                            id = code,
                            created = start,
                            name = "exec",
                            resumed = resumed,
                            threadUnexpected = flag,
                            disposed = disposed,
                            throwable = t
                        ).let { stat ->
                            result?.also { QueueHelper.enqueue(it, stat).remove(code) }
                            // Stats are filed only when a MonitoredHandler was given, and on the
                            // request only when result is non-null.
                            naming?.let { it.execStats.record(stat) }
                        }
                        CallbackDispatcher.raiseSuppressed(code, t, suppressedFailure)
                    }
                }
            }
        }
    }
}
