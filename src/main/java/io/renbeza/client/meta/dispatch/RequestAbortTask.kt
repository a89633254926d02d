/*
 * Runs an abort callback for a request as a deferred task unless the target has been disposed, in
 * which case it only logs a warning. Code 110 runs even after disposal. On the run path the code
 * is marked pending on the request, the handler runs, and any throwable is parked with the
 * CallbackDispatcher. The finally block then builds a CallbackRecord with timing and state, queues
 * it, records stats, and hands the parked failure back to the dispatcher.
 */
package io.renbeza.client.meta.dispatch

import android.util.Log
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.util.isDisposed

internal class RequestAbortTask(
    private val target: Any,
    private val code: Int,
    private val request: ClientRequest?,
    private val recorded: Boolean,
    private val monitored: MonitoredHandler?,
    private val name: String,
    private val abort: RequestHandlerOnAbort,
    private val abortRequest: ClientRequest,
    private val failure: FailureImpl?
) : () -> Unit {

    override fun invoke() {
        val disposed: Boolean = target.isDisposed(false)
        // callback 110 is still dispatched after disposal
        if (disposed && code != 110) {
            val dispatcher = CallbackDispatcher
            val log = dispatcher.currentLogger
            if (log != null && log.isLoggable(Log.WARN)) {
                val text = target.toString()
                // The warning names the request id when there is a request with an id, and the
                // target's text otherwise.
                val nameInfo: String = "!dispatch: $name ~ ${request?.id ?: text}"
                val event = log.createEvent(IllegalStateException(nameInfo).withAppSwitchTraceOf(dispatcher.currentClient), "Cannot dispatch, disposed: %s ~ %s", name, text)
                if (event is LogEvent) {
                    log.log(log.tag, Log.WARN, event)
                } else if (event != null) {
                    log.log(log.tag, Log.WARN, event as Any?)
                }
            } // loggable
        } // disposed

        else {
            request?.pendingChunks?.add(code)
            val startTime = System.currentTimeMillis()
            try {
                try {
                    // If target is not a ClientRequest, this cast throws, and the catch below
                    // handles it like any handler failure.
                    target as ClientRequest
                    // The second argument tells the handler whether a failure came with the abort.
                    abort.onAbort(abortRequest, failure != null, failure)
                } // try
                catch (t: Throwable) {
                    // The failure is stored, not thrown, so the finally block can still build and
                    // queue the record.
                    CallbackDispatcher.setPendingFailure(t to false)
                } // catch
            } // try
            finally {
                val dispatcher = CallbackDispatcher
                val (pendingThrowable, suppressed) = dispatcher.takePendingFailure()
                val clientResumed = dispatcher.isClientResumed()
                val event = CallbackRecord(code, startTime, "exec", clientResumed, recorded, disposed, pendingThrowable)
                // Runs only when there is a request: the record is queued on it and the code is
                // removed from what enqueue returns.
                request?.let { req -> QueueHelper.enqueue(req, event).remove(code) }
                monitored?.execStats?.record(event)
                // Comes after the record and stats, so the bookkeeping is already done if the
                // stored failure is raised here.
                dispatcher.raiseSuppressed(code, pendingThrowable, suppressed)
            } // finally
        } // not disposed
    }
}
