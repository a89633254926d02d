/*
 * Runs handler.onRequest for the chained request as a deferred task. A disposed target, unless the
 * code is 110, gets only a level-5 log built from an IllegalStateException with the app-switch
 * trace, and then the task returns. Otherwise the code is added to the request's pendingChunks and
 * the time is taken. After onRequest, successful or not, a CallbackRecord holding start time,
 * resumed flag, thread flag, disposal state and any failure is stored, and then raiseSuppressed
 * gets the failure.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.util.isDisposed

internal class OnRequestTask(
    private val target: Any,
    private val code: Int,
    private val result: ClientRequest?,
    private val flag: Boolean,
    private val naming: MonitoredHandler?,
    private val label: String,
    private val handler: RequestHandlerOnRequest,
    private val chained: ClientRequest
) : () -> Unit {
    override fun invoke() {
        run {
            // This single read decides both whether to skip and the disposed field of the record,
            // so the two always agree.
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
                // The code is added before onRequest, and the finally block later calls
                // remove(code) on the value returned by QueueHelper.enqueue.
                result?.pendingChunks?.add(code)
                System.currentTimeMillis().also { start ->
                    try {
                        handler.onRequest(this@OnRequestTask.chained)
                    } catch (e: Throwable) {
                        // Recorded here, reported after the stats are updated.
                        CallbackDispatcher.setPendingFailure(e to false)
                    } finally {
                        // The catch above stores the Throwable in place of rethrowing it; taking
                        // it here lets the record and the stats see the failure before
                        // raiseSuppressed acts on it.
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
