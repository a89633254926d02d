/*
 * Hands a result, or a FailureImpl's value together with the failure, to a background callback,
 * but only when a client request is given. If the current handler is not a MonitoredHandler, or is
 * one that names threads, a ResultTask is passed to PathRenderer.buildPath under a thread name.
 * Otherwise the callback runs inline here, and its start time and any failure are recorded in the
 * request's and handler's stats. Any throwable that escapes is logged at level 6 and not rethrown.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Entity
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.meta.util.PathRenderer
import io.renbeza.client.meta.util.isDisposed

/**
 * Delivers a result (or a [FailureImpl]) to a [MustRemainInBackground] callback: inline when the current
 * handler is a [MonitoredHandler] without thread naming, otherwise on a named thread via [ResultTask].
 * Exceptions are logged and suppressed.
 */
internal class CallbackRunner(
    private val resolvedTarget: Any,
    private val clientRequest: ClientRequest?,
    private val callback: MustRemainInBackground<Any>
) : () -> Unit {

    override fun invoke() {
        dispatch()
    }

    fun dispatch() {
        val input = resolvedTarget
        val failure = input as? FailureImpl
        // A FailureImpl target supplies its value as the result and is also passed as the failure
        // argument; any other target is the result itself, with failure null.
        val value = if (failure != null) failure.value else input
        if (clientRequest != null) {
            try {
                // With no remembered callback key this throws, and the outer catch logs the
                // exception instead of delivering.
                val callbackId = CallbackDispatcher.rememberCallbackKey(
                    CallbackDispatcher.currentCallbackId, null
                ) ?: throw IllegalStateException("!callback").withAppSwitchTraceOf(ClientRegistry.currentClient)
                val callbackName = CallbackIdRules.nameOf(callbackId, true) ?: callbackId.toString()
                val handler = CallbackDispatcher.currentHandler
                // isOff is true when the handler is not currently dispatching; it adds "!" to the
                // thread name and is stored in the stats record.
                val isOff = !with(CallbackDispatcher) { handler.dispatching }
                val monitored = handler as? MonitoredHandler
                if (monitored == null || monitored.threadNaming) {
                    // A trailing "!" marks a call made off the handler thread, for example
                    // "renbeza-thread!".
                    val threadSuffix = "${if (isOff) "!" else ""}"
                    val threadName = "${monitored?.name ?: "renbeza-thread"}$threadSuffix"
                    PathRenderer.buildPath(
                        "${callbackId}-${clientRequest.requestId}",
                        threadName,
                        task = ResultTask(clientRequest, callbackId, clientRequest, isOff, monitored, callbackName, callback, clientRequest, value, failure)
                    )
                } else {
                    val disposed = clientRequest.isDisposed()
                    // Callback id 110 is still delivered to a disposed request; every other id is
                    // dropped, with a warning only when level 5 is loggable.
                    if (disposed && callbackId != 110) {
                        val logger = CallbackDispatcher.currentLogger
                        if (logger != null && logger.isLoggable(5)) {
                            val targetStr = clientRequest.toString()
                            logger.log(5, IllegalStateException("!dispatch: $callbackName ~ ${clientRequest.id ?: targetStr}").withAppSwitchTraceOf(CallbackDispatcher.currentClient
                                ), "Cannot dispatch, disposed: %s ~ %s", callbackName, targetStr)
                        }
                    } else {
                        // The id stays in pendingChunks only while onResult runs; both exit paths
                        // below remove it.
                        clientRequest.pendingChunks?.add(callbackId)
                        val start = System.currentTimeMillis()
                        try {
                            callback.onResult(clientRequest, value, failure)
                        } catch (t: Throwable) {
                            try {
                                // A throwing callback is parked as a pending failure with force
                                // false and read back in finally, so the same record-and-raise
                                // steps as the normal path run before returning.
                                CallbackDispatcher.setPendingFailure(t to false)
                            } finally {
                                val (failure, force) = CallbackDispatcher.takePendingFailure()
                                val record = CallbackRecord(callbackId, start, "exec", CallbackDispatcher.isClientResumed(), isOff, disposed, failure)
                                clientRequest.execStats.record(record)
                                clientRequest.pendingChunks.remove(callbackId)
                                monitored?.execStats?.record(record)
                                CallbackDispatcher.raiseSuppressed(callbackId, failure, force)
                            }
                            return
                        }
                        // takePendingFailure also runs after a normal return, so any failure left
                        // pending during the callback still reaches the record and
                        // raiseSuppressed.
                        val (failure, force) = CallbackDispatcher.takePendingFailure()
                        val record = CallbackRecord(callbackId, start, "exec", CallbackDispatcher.isClientResumed(), isOff, disposed, failure)
                        clientRequest.execStats.record(record)
                        clientRequest.pendingChunks.remove(callbackId)
                        monitored?.execStats?.record(record)
                        CallbackDispatcher.raiseSuppressed(callbackId, failure, force)
                    }
                }
            } catch (t: Throwable) {
                CallbackDispatcher.currentLogger?.log(6, t, "Suppressed %s callback exception: %s -> %s", Entity.POS, CallbackIdRules.nameOf(null), clientRequest)
            }
        }
    }
}
