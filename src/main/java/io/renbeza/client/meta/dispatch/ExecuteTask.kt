/*
 * Delivers a failure outcome to an Action by calling its onFailure with the dispatcher and the
 * request. A disposed action is skipped and a diagnostic is logged, except for code 110. The code
 * is marked pending on the request while the callback runs. On either outcome a CallbackRecord is
 * built from the failure pending in CallbackDispatcher, enqueued through QueueHelper and recorded
 * in the handler's stats, and then any suppressed failure is raised.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.util.isDisposed

internal class ExecuteTask(
    private val action: Any,
    private val code: Int,
    private val request: ClientRequest?,
    private val background: Boolean,
    private val handler: MonitoredHandler?,
    private val name: String,
    private val engine: RequestDispatcher<*>,
    private val outcome: ResponseOutcome,
) : () -> Unit {

    override fun invoke() {
        execute()
    }

    @Suppress("UNCHECKED_CAST")
    fun execute() {
        // This flag decides the early return and is also copied into the stat.
        val disposing = action.isDisposed(false)
        // Code 110 is still dispatched to a disposed action.
        if (disposing && code != 110) {
            val log = CallbackDispatcher.currentLogger
            if (log != null && log.isEnabled(5)) {
                val actionName = action.toString()
                val id = request?.id ?: actionName
                val message = "!dispatch: $name ~ $id"
                // The exception exists only to carry the "!dispatch" message and client trace into
                // the log event; it is never thrown.
                val error = IllegalStateException(message, null).withAppSwitchTraceOf(CallbackDispatcher.currentClient)
                val event = log.createEvent(error, "Cannot dispatch, disposed: %s ~ %s", name, actionName)
                if (event is LogEvent) log.log(log.tag, 5, event) else if (event != null) log.log(log.tag, 5, event)
            }
            return
        }

        // The code is removed again from the collection that enqueue returns, after the stat is
        // built.
        request?.pendingChunks?.add(code)

        val ts = System.currentTimeMillis()
        try {
            (action as Action<Any?>).onFailure(engine, request as io.renbeza.client.Request, outcome)
        } catch (e: Throwable) {
            try {
                // Passing the exception through the pending-failure slot gives both paths one
                // source for exception and suppressed.
                CallbackDispatcher.setPendingFailure(Pair(e, false))
            } finally {
                val (exception, suppressed) = CallbackDispatcher.takePendingFailure()
                val resumed = CallbackDispatcher.isClientResumed()
                val stat = CallbackRecord(code, ts, "exec", resumed, background, disposing, exception)
                request?.let { QueueHelper.enqueue(it, stat).remove(code) }
                handler?.execStats?.record(stat)
                CallbackDispatcher.raiseSuppressed(code, exception, suppressed)
            }
            // Returning keeps the bookkeeping from repeating below.
            return
        }
        // This step also runs after a normal return, so a failure the callback left pending is
        // still recorded and raised.
        val (exception, suppressed) = CallbackDispatcher.takePendingFailure()
        val resumed = CallbackDispatcher.isClientResumed()
        val stat = CallbackRecord(code, ts, "exec", resumed, background, disposing, exception)
        request?.let { QueueHelper.enqueue(it, stat).remove(code) }
        handler?.execStats?.record(stat)
        CallbackDispatcher.raiseSuppressed(code, exception, suppressed)
    }

}
