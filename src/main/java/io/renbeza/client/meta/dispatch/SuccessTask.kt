/*
 * Delivers a success value to an Action's onSuccess for one request, and skips the call for a
 * disposed target unless the callback id is 110. While the call runs, the id is held in the
 * request's pendingChunks. Afterwards a CallbackRecord of id, start time, deferred and disposed
 * flags and any pending failure goes to QueueHelper.enqueue and the handler's stats, followed by
 * raiseSuppressed. A throw from onSuccess is recorded the same way and not rethrown.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.meta.util.isDisposed

/**
 * Runs [Action.onSuccess] for a request unless the target has been disposed,
 * then records the execution stats of the callback.
 */
internal class SuccessTask(
    private val target: Any,
    private val requestId: Int,
    private val clientRequest: ClientRequest?,
    private val deferred: Boolean,
    private val handler: MonitoredHandler?,
    private val actionName: String,
    private val action: Action<Any?>,
    private val request: ClientRequest,
    private val value: Any?
) : () -> Unit {

    override fun invoke() {
        execute()
    }

    fun execute() {
        val disposed = target.isDisposed()
        val callbackId = requestId
        // A disposed target is logged only when level 5 is loggable, and nothing is recorded for
        // it.
        if (disposed && callbackId != 110) {
            val logger = CallbackDispatcher.currentLogger
            if (logger != null && logger.isLoggable(5)) {
                val targetStr = target.toString()
                logger.log(5, IllegalStateException("!dispatch: $actionName ~ ${clientRequest?.id ?: targetStr}").withAppSwitchTraceOf(CallbackDispatcher.currentClient
                    ), "Cannot dispatch, disposed: %s ~ %s", actionName, targetStr)
            }
        } else {
            clientRequest?.pendingChunks?.add(requestId)
            val start = System.currentTimeMillis()
            try {
                (target as ClientRequest)
                action.onSuccess(request, value)
            } catch (t: Throwable) {
                try {
                    // Parking the throwable with force false lets takePendingFailure hand it
                    // straight to the record.
                    CallbackDispatcher.setPendingFailure(t to false)
                } catch (fin: Throwable) {
                    val (failure, force) = CallbackDispatcher.takePendingFailure()
                    val record = CallbackRecord(requestId, start, "exec", CallbackDispatcher.isClientResumed(), deferred, disposed, failure)
                    clientRequest?.let { QueueHelper.enqueue(it, record).remove(requestId) }
                    handler?.execStats?.record(record)
                    CallbackDispatcher.raiseSuppressed(requestId, failure, force)
                    throw fin
                }
                val (failure, force) = CallbackDispatcher.takePendingFailure()
                val record = CallbackRecord(requestId, start, "exec", CallbackDispatcher.isClientResumed(), deferred, disposed, failure)
                clientRequest?.let { QueueHelper.enqueue(it, record).remove(requestId) }
                handler?.execStats?.record(record)
                CallbackDispatcher.raiseSuppressed(requestId, failure, force)
                // Returning here stops the success-path recording below from running as well.
                return
            }
            val (failure, force) = CallbackDispatcher.takePendingFailure()
            val record = CallbackRecord(requestId, start, "exec", CallbackDispatcher.isClientResumed(), deferred, disposed, failure)
            clientRequest?.let { QueueHelper.enqueue(it, record).remove(requestId) }
            handler?.execStats?.record(record)
            CallbackDispatcher.raiseSuppressed(requestId, failure, force)
        }
    }
}
