/*
 * Runs a background callback's onResult for one request as a standalone task, which CallbackRunner
 * hands to PathRenderer.buildPath. The target's disposed state decides whether the call happens.
 * Around the call the id sits in the request's pendingChunks. Afterwards a CallbackRecord with the
 * start time, the deferred flag and any pending failure goes to QueueHelper.enqueue and the
 * handler's stats, and then raiseSuppressed is called.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.meta.util.isDisposed

/**
 * Runs [MustRemainInBackground.onResult] for a request unless the target has been disposed,
 * then records the execution stats of the callback.
 */
internal class ResultTask(
    private val target: Any,
    private val requestId: Int,
    private val clientRequest: ClientRequest?,
    private val deferred: Boolean,
    private val handler: MonitoredHandler?,
    private val actionName: String,
    private val background: MustRemainInBackground<Any>,
    private val request: ClientRequest,
    private val value: Any?,
    private val failure: FailureImpl?
) : () -> Unit {

    override fun invoke() {
        execute()
    }

    fun execute() {
        val disposed = target.isDisposed()
        val callbackId = requestId
        // Id 110 is delivered even to a disposed target; other ids are dropped with a level-5
        // warning and nothing is recorded.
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
                background.onResult(request, value, failure)
            } catch (t: Throwable) {
                try {
                    // The throwable is parked with force false and then read back by
                    // takePendingFailure for the record.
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
                // The return keeps the recording steps below from running a second time for a
                // callback that threw.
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
