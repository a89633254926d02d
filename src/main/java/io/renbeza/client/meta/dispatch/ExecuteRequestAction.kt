/*
 * Wraps one handler call as a callback. A disposed payload is only logged, unless its request code
 * is 110. Otherwise onProcessing runs while the code sits in the request's pending chunks. A
 * CallbackRecord holding the start time, flags and any failure then goes to QueueHelper and the
 * stats, and CallbackDispatcher decides whether to raise the failure.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestHandler
import io.renbeza.client.meta.util.isDisposed

internal class ExecuteRequestAction<T>(
        private val payload: Any,
        private val requestCode: Int,
        private val request: ClientRequest?,
        private val cancellable: Boolean,
        private val stats: MonitoredHandler?,
        private val text: String,
        private val handler: RequestHandler,
        private val target: ClientRequest,
        private val label: String
) : () -> Unit {

    override fun invoke() = execute()

    fun execute() {
        val disposed = payload.isDisposed(false)

        // Disposed payloads are not dispatched, except for request code 110
        if (disposed && requestCode != 110) {
            val logger = CallbackDispatcher.currentLogger
            if (logger?.isLoggable(5) == true) {
                val payloadText = payload.toString()
                logger.log(5, IllegalStateException("!dispatch: $text ~ ${request?.id ?: payloadText}", null).withAppSwitchTraceOf(CallbackDispatcher.currentClient), "Cannot dispatch, disposed: %s ~ %s", text, payloadText)
            }
        } else {
            request?.pendingChunks?.add(requestCode)

            val startWhen = System.currentTimeMillis()
            try {
                handler.onProcessing(target, label)
            } catch (e: Throwable) {
                // Handler failures are recorded and reported below instead of being thrown
                CallbackDispatcher.setPendingFailure(e to false)
            } finally {
                // This runs in finally, so the record is built even when the handler threw. The
                // failure is read back from CallbackDispatcher, where the catch stored it with
                // stopped false, rather than taken from the catch itself.
                val (failure, stopped) = CallbackDispatcher.takePendingFailure()
                val stat = CallbackRecord(requestCode, startWhen, "exec", CallbackDispatcher.isClientResumed(), cancellable, disposed, failure)
                request?.let { QueueHelper.enqueue(it, stat).remove(requestCode) }
                stats?.let { it.execStats.record(stat) }
                CallbackDispatcher.raiseSuppressed(requestCode, failure, stopped)
            }
        }
    }
}
