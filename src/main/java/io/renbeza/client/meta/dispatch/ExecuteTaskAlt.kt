/*
 * Delivers a failure outcome to an Action for an ActionResult, with the same flow as the other
 * execute tasks but through RequestTracker. A disposed action is skipped, except for code 110, and
 * logged with an error wrapped with the current context. The code is marked pending on the request
 * before onFailure runs. Afterwards, on both outcomes, an ExecutionStat is built from the failure
 * pending in RequestTracker. It is enqueued in ExecStatsStore and recorded in the handler's stats,
 * and then any suppressed failure is raised.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.util.isDisposed

internal class ExecuteTaskAlt(
    private val action: Any,
    private val code: Int,
    private val request: ActionResult?,
    private val background: Boolean,
    private val handler: ThreadNamingHandler?,
    private val name: String,
    private val engine: RequestDispatcher<*>,
    private val outcome: ResponseOutcome,
) : () -> Unit {

    override fun invoke() {
        execute()
    }

    @Suppress("UNCHECKED_CAST")
    fun execute() {
        // disposing is also written into the stat, so a code 110 call to a disposed action shows
        // as disposed.
        val disposing = action.isDisposed(false)
        // Code 110 is still dispatched to a disposed action.
        if (disposing && code != 110) {
            val log = RequestTracker.currentLogger()
            if (log != null && log.isEnabled(5)) {
                val actionName = action.toString()
                // When request is null, the action's string stands in as the id.
                val id = request?.id ?: actionName
                val message = "!dispatch: $name ~ $id"
                val error = ErrorWrapper.withContext(IllegalStateException(message, null), RequestTracker.currentContext())
                val event = log.createEvent(error, "Cannot dispatch, disposed: %s ~ %s", name, actionName)
                if (event is LogEvent) log.log(log.tag, 5, event) else if (event != null) log.log(log.tag, 5, event)
            }
            return
        }

        request?.pendingChunks?.add(code)

        // The timestamp is taken just before the callback and becomes the stat's time.
        val ts = System.currentTimeMillis()
        try {
            (action as Action<Any?>).onFailure(engine, request as io.renbeza.client.Request, outcome)
        } catch (e: Throwable) {
            try {
                // The caught exception goes through RequestTracker's pending-failure slot, so it
                // is read back exactly like a failure the callback left pending.
                RequestTracker.setPendingFailure(Pair(e, false))
            } finally {
                val (exception, suppressed) = RequestTracker.takePendingFailure()
                val resumed = RequestTracker.isClientResumed()
                val stat = ExecutionStat(code, ts, "exec", resumed, background, disposing, exception)
                request?.let { ExecStatsStore.enqueue(it, stat).remove(code) }
                handler?.execStats?.record(stat)
                RequestTracker.raiseSuppressed(code, exception, suppressed)
            }
            // Returning keeps the normal-path bookkeeping from running a second time.
            return
        }
        // On a normal return, any pending failure in RequestTracker is still taken and recorded.
        val (exception, suppressed) = RequestTracker.takePendingFailure()
        val resumed = RequestTracker.isClientResumed()
        val stat = ExecutionStat(code, ts, "exec", resumed, background, disposing, exception)
        request?.let { ExecStatsStore.enqueue(it, stat).remove(code) }
        handler?.execStats?.record(stat)
        RequestTracker.raiseSuppressed(code, exception, suppressed)
    }

}
