/*
 * Beyond the KDoc above, the order of work is: check disposal, mark the code as pending on the
 * request, time the callback, then do the same bookkeeping on both outcomes. That bookkeeping
 * takes the pending failure from CallbackDispatcher, builds a CallbackRecord and enqueues it with
 * QueueHelper. It then removes the code from the collection enqueue returns, records the stat in
 * the handler's execStats and raises any suppressed failure.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.util.isDisposed

/**
 * Calls onFailure on the action held inside an ClientRequest, passing target as the request. An
 * ExecutionStat is recorded on either outcome.
 */
internal class ExecuteRequestTask(
    private val action: Any,
    private val code: Int,
    private val request: ClientRequest?,
    private val background: Boolean,
    private val handler: MonitoredHandler?,
    private val name: String,
    private val engine: RequestDispatcher<*>,
    private val target: ClientRequest,
    private val outcome: ResponseOutcome,
) : () -> Unit {

    override fun invoke() {
        execute()
    }

    fun execute() {
        // disposing is computed once and also stored in the stat, so a code 110 dispatch to a
        // disposed action is recorded with disposing set to true.
        val disposing = action.isDisposed(false)
        // Code 110 is still dispatched to a disposed action.
        if (disposing && code != 110) {
            val log = CallbackDispatcher.currentLogger
            if (log != null && log.isEnabled(5)) {
                val actionName = action.toString()
                // When request is null, the action's string stands in as the id in the message.
                val id = request?.id ?: actionName
                val message = "!dispatch: $name ~ $id"
                // This exception is only attached to the log event and is never thrown.
                val error = IllegalStateException(message, null).withAppSwitchTraceOf(CallbackDispatcher.currentClient)
                val event = log.createEvent(error, "Cannot dispatch, disposed: %s ~ %s", name, actionName)
                if (event is LogEvent) log.log(log.tag, 5, event) else if (event != null) log.log(log.tag, 5, event)
            }
            return
        }

        // The code is added before the callback runs, so it stays pending for the whole call.
        request?.pendingChunks?.add(code)

        // This timestamp is taken just before the callback and stored as the stat's time.
        val ts = System.currentTimeMillis()
        try {
            (action as ClientRequest).action.onFailure(engine, target, outcome)
        } catch (e: Throwable) {
            try {
                // The thrown exception is stored as the pending failure and read back in the
                // finally block. The stat and raiseSuppressed then see it the same way as a
                // failure the callback left pending itself.
                CallbackDispatcher.setPendingFailure(Pair(e, false))
            } finally {
                val (exception, suppressed) = CallbackDispatcher.takePendingFailure()
                val resumed = CallbackDispatcher.isClientResumed()
                val stat = CallbackRecord(code, ts, "exec", resumed, background, disposing, exception)
                request?.let { QueueHelper.enqueue(it, stat).remove(code) }
                handler?.execStats?.record(stat)
                CallbackDispatcher.raiseSuppressed(code, exception, suppressed)
            }
            // Returning here keeps the normal-path bookkeeping below from running a second time.
            return
        }
        // On a normal return, any failure the callback left pending with CallbackDispatcher is
        // still taken, recorded in the stat and raised.
        val (exception, suppressed) = CallbackDispatcher.takePendingFailure()
        val resumed = CallbackDispatcher.isClientResumed()
        val stat = CallbackRecord(code, ts, "exec", resumed, background, disposing, exception)
        request?.let { QueueHelper.enqueue(it, stat).remove(code) }
        handler?.execStats?.record(stat)
        CallbackDispatcher.raiseSuppressed(code, exception, suppressed)
    }

}
