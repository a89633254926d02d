/*
 * Delivers a processing message to a RequestHandler for one request, with the same disposal check
 * and bookkeeping as the abort task. invoke first resolves a callback key from the dispatcher's
 * current callback id and derives a name for it. When the current handler is a MonitoredHandler
 * with threadNaming off, the callback runs inline. Otherwise dispatch is scheduled under a named
 * task and thread, and it repeats the disposal check when it runs. On both paths a handler error
 * is parked with the CallbackDispatcher and raised only after the CallbackRecord is queued.
 */
package io.renbeza.client.meta.dispatch

import android.util.Log
import io.renbeza.client.RequestHandler
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.util.isDisposed
import io.renbeza.client.meta.util.scheduleNamed

internal class RequestDispatchTask(
    private val request: ClientRequest?,
    private val handler: RequestHandler,
    private val message: String
) : () -> Unit {

    override fun invoke() {
        val dispatcher = CallbackDispatcher
        // Nothing happens when request is null.
        request?.run {
            // A missing key stops the task with an IllegalStateException.
            val callbackKey = dispatcher.rememberCallbackKey(dispatcher.currentCallbackId, null)
                ?: throw IllegalStateException("!callback").withAppSwitchTraceOf(dispatcher.currentClient)

            // The name labels only the disposal warning and is passed to dispatch for the same
            // use.
            val why2 = CallbackIdRules.nameOf(callbackKey, true)
            val currentThread = dispatcher.currentHandler
            // Its inverse is stored in the record and picks the thread-name suffix on the
            // scheduled path.
            val onHandlerThread = with(dispatcher) { currentThread.dispatching }
            val notOnHandlerThread = !onHandlerThread
            val monitoredHandler = currentThread as? MonitoredHandler
            // Inline path: a null handler, or a MonitoredHandler with threadNaming on, takes the
            // scheduled path instead.
            if (monitoredHandler != null && !monitoredHandler.threadNaming) {
                // The check runs on the request itself, which is the receiver of run here.
                val disposed = isDisposed(false)

                // callback 110 is still dispatched after disposal
                val skipDispatch = disposed && callbackKey != 110
                if (skipDispatch) {
                    val log = dispatcher.currentLogger
                    if (log != null && log.isLoggable(Log.WARN)) {
                        val text = toString()
                        val nameInfo: String = "!dispatch: $why2 ~ ${id ?: text}"
                        val event = log.createEvent(IllegalStateException(nameInfo).withAppSwitchTraceOf(dispatcher.currentClient), "Cannot dispatch, disposed: %s ~ %s", why2, text)
                        if (event is LogEvent) {
                            log.log(log.tag, Log.WARN, event)
                        } else if (event != null) {
                            log.log(log.tag, Log.WARN, event as Any?)
                        }
                    } // loggable

                } // disposed

                else {
                    // When pendingChunks is null, the key is not tracked.
                    pendingChunks?.add(callbackKey)
                    val startTime = System.currentTimeMillis()
                    try {
                        try {
                            // Qualified so that it names the task's RequestHandler and not a
                            // member of the request receiver.
                            this@RequestDispatchTask.handler.onProcessing(this, message)
                        } // try
                        catch (t: Throwable) {
                            // Parked instead of thrown so the finally block still records the
                            // callback.
                            dispatcher.setPendingFailure(t to false)
                        } // catch
                    } // try
                    finally {
                        val (pendingThrowable, suppressed) = dispatcher.takePendingFailure()
                        val clientResumed = dispatcher.isClientResumed()
                        val event = CallbackRecord(callbackKey, startTime, "exec", clientResumed, notOnHandlerThread, disposed, pendingThrowable)
                        QueueHelper.enqueue(this, event).remove(callbackKey)
                        // monitoredHandler is non-null on this path, so stats are always recorded
                        // here.
                        monitoredHandler.execStats.record(event)
                        // Called last, so the record and stats exist before any stored failure is
                        // raised.
                        dispatcher.raiseSuppressed(callbackKey, pendingThrowable, suppressed)
                    } // finally

                } // not disposed

            } // !monitoredHandler.threadNaming

            else {
                // The task id joins the key and the request id, e.g. key 7 with request id 42
                // gives "7-42". The thread name gets a "!" suffix when the call was made off the
                // handler thread, e.g. "renbeza-thread!".
                val id = "${callbackKey}-${requestId}"
                val thread = monitoredHandler?.name ?: "renbeza-thread"
                // The lambda passes the request as target, request and processing request, so
                // disposal is judged when the scheduled task runs, not at scheduling time.
                scheduleNamed(id, thread + (if (notOnHandlerThread) "!" else ""), action = { dispatch(this, callbackKey, this, notOnHandlerThread, monitoredHandler, why2, this@RequestDispatchTask.handler, this, message) })
            } // no monitoredHandler or monitoredHandler.threadNaming

        } // request
    }

    /**
     * Scheduled counterpart of the inline path: target is checked for disposal, request carries
     * the pending keys and the queue, and processingRequest is handed to processing.
     */
    private fun dispatch(target: Any, callbackKey: Int, request: ClientRequest, notOnHandlerThread: Boolean, handler: MonitoredHandler?, why: String?, processing: RequestHandler, processingRequest: ClientRequest, message: String) {
        val dispatcher = CallbackDispatcher
        // Checked when the scheduled task runs, so a disposal that happens after scheduling is
        // also seen.
        val disposed = target.isDisposed(false)
        if (disposed && callbackKey != 110) {
            val log = dispatcher.currentLogger
            if (log != null && log.isLoggable(Log.WARN)) {
                val text = target.toString()
                val nameInfo: String = "!dispatch: $why ~ ${request.id ?: text}"
                val event = log.createEvent(IllegalStateException(nameInfo).withAppSwitchTraceOf(dispatcher.currentClient), "Cannot dispatch, disposed: %s ~ %s", why, text)
                if (event is LogEvent) {
                    log.log(log.tag, Log.WARN, event)
                } else if (event != null) {
                    log.log(log.tag, Log.WARN, event as Any?)
                }
            } // loggable
        } // disposed

        else {
            // When pendingChunks is null, the key is not tracked.
            request.pendingChunks?.add(callbackKey)
            val startTime = System.currentTimeMillis()
            try {
                try {
                    processing.onProcessing(processingRequest, message)
                } // try
                catch (t: Throwable) {
                    // Parked so the record below is still built when the handler throws.
                    dispatcher.setPendingFailure(t to false)
                } // catch
            } // try
            finally {
                val (pendingThrowable, suppressed) = dispatcher.takePendingFailure()
                val clientResumed = dispatcher.isClientResumed()
                val event = CallbackRecord(callbackKey, startTime, "exec", clientResumed, notOnHandlerThread, disposed, pendingThrowable)
                QueueHelper.enqueue(request, event).remove(callbackKey)
                // handler is null when no MonitoredHandler was current, and then no stats are
                // recorded.
                handler?.execStats?.record(event)
                dispatcher.raiseSuppressed(callbackKey, pendingThrowable, suppressed)
            } // finally
        } // not disposed
    }

} // RequestDispatchTask
