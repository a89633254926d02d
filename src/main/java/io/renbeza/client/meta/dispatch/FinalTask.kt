/*
 * Wraps handler.onFinal in a deferred task that passes the dispatcher, the optional timeout, the
 * chained request and the payload. It shares its disposal gate and bookkeeping with the other
 * dispatch tasks. A disposed target, except with code 110, yields only a level-5 log with a traced
 * IllegalStateException. Otherwise the code is marked pending, onFinal runs, and a CallbackRecord
 * is filed with the request and the exec stats before any caught failure goes to raiseSuppressed.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestHandler
import io.renbeza.client.meta.util.isDisposed

internal class FinalTask(
    private val target: Any,
    private val code: Int,
    private val result: ClientRequest?,
    private val flag: Boolean,
    private val naming: MonitoredHandler?,
    private val label: String,
    private val handler: RequestHandler,
    private val dispatcher: RequestDispatcher<*>,
    private val timeout: Long?,
    private val chained: ClientRequest,
    private val payload: Any
) : () -> Unit {
    override fun invoke() {
        run {
            // The disposal state is taken before onFinal runs and is copied into the record, so a
            // later disposal during the call is not reflected.
            target.isDisposed(false).let { disposed ->
                // Code 110 is still dispatched after the target was disposed.
                if (disposed && code != 110) {
                    CallbackDispatcher.currentLogger?.let { logger ->
                        if (logger.isLoggable(5)) {
                            val disposedObj = target.toString()
                            // When result is null, the status text falls back to the target's
                            // string form in place of a request id.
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
                // The code stays in pendingChunks until the finally block calls remove(code) on
                // the value returned by QueueHelper.enqueue.
                result?.pendingChunks?.add(code)
                System.currentTimeMillis().also { start ->
                    try {
                        handler.onFinal(dispatcher, timeout, this@FinalTask.chained, payload)
                    } catch (e: Throwable) {
                        // Recorded here, reported after the stats are updated.
                        CallbackDispatcher.setPendingFailure(e to false)
                    } finally {
                        // A throw from onFinal is not rethrown at once; it is read back here so
                        // the record holds it as throwable before raiseSuppressed sees it.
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
                            naming?.let { it.execStats.record(stat) }
                        }
                        CallbackDispatcher.raiseSuppressed(code, t, suppressedFailure)
                    }
                }
            }
        }
    }
}
