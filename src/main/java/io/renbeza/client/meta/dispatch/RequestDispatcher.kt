package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.RequestHandler
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.logging.Logger
import io.renbeza.client.meta.util.isDisposed

/**
 * Runs one dispatched action and records an ExecutionStat for it. A disposed action is logged and
 * skipped, unless its actionHash is 110.
 */
public class ExecLambda(
    public val action: Any,
    public val actionHash: Int,
    public val entry: ClientRequest?,
    public val isScheduled: Boolean,
    public val request: MonitoredHandler?,
    public val actionLabel: String,
    public val delegate: RequestHandler,
    public val dispatcher: RequestDispatcher<*>,
    public val params: Long?,
    public val values: Any?
) : () -> Unit {

    override fun invoke() {
        val disposed = action.isDisposed(false)
        if (disposed && actionHash != 110) {
            CallbackDispatcher.currentLogger?.let { logger: Logger ->
                val message = if (logger.isLoggable(5)) {
                    val actionText = action.toString()
                    // The entry id is logged in preference to the action text, which is used only
                    // when there is no entry.
                    val loggedObject: String = entry?.id ?: actionText
                    val client = CallbackDispatcher.currentClient
                    logger.logThrowable(
                        IllegalStateException("!dispatch: $actionLabel ~ $loggedObject", null).withAppSwitchTraceOf(client),
                        "Cannot dispatch, disposed: %s ~ %s",
                        actionLabel,
                        actionText
                    )
                } else null

                when (message) {
                    is LogEvent -> logger.logEvent(logger.tag, 5, message)
                    null -> {}
                    else -> logger.logString(logger.tag, 5, message)
                }
            }
            return
        } else {
            // The hash is marked in progress before the run, and removed again after the stat is
            // enqueued below.
            entry?.pendingChunks?.add(actionHash)
            val startedAt: Long = System.currentTimeMillis()
            try {
                // A non-Action value throws ClassCastException here, which is handled by the catch
                // like any failure of onFinal.
                action as Action<*>
                delegate.onFinal(dispatcher, params, null, values)
            } catch (error: Throwable) {
                // A failure is stored as pending rather than thrown, and takePendingFailure then
                // reports it through raiseSuppressed. If storing it throws, the stat is still
                // recorded and that error is rethrown.
                try {
                    CallbackDispatcher.setPendingFailure(error to false)
                } catch (finalError: Throwable) {
                    val pending: Pair<Throwable?, Boolean> = CallbackDispatcher.takePendingFailure()
                    val pendingError: Throwable? = pending.first
                    val pendingFlag: Boolean = pending.second
                    val clientDisposed: Boolean = CallbackDispatcher.isClientResumed()
                    val stats = CallbackRecord(actionHash, startedAt, "exec", clientDisposed, isScheduled, disposed, pendingError)
                    entry?.let { record ->
                        QueueHelper.enqueue(record, stats).remove(actionHash)
                    }
                    request?.execStats?.add(stats)
                    CallbackDispatcher.raiseSuppressed(actionHash, pendingError, pendingFlag)
                    throw finalError
                }
            }
            // This is the same bookkeeping as the catch path, so each run that gets past the
            // disposed check records exactly one stat.
            val pending: Pair<Throwable?, Boolean> = CallbackDispatcher.takePendingFailure()
            val pendingError: Throwable? = pending.first
            val pendingFlag: Boolean = pending.second
            val clientDisposed: Boolean = CallbackDispatcher.isClientResumed()
            val stats = CallbackRecord(actionHash, startedAt, "exec", clientDisposed, isScheduled, disposed, pendingError)
            entry?.let { record ->
                QueueHelper.enqueue(record, stats).remove(actionHash)
            }
            request?.execStats?.add(stats)
            CallbackDispatcher.raiseSuppressed(actionHash, pendingError, pendingFlag)
        }
    }
}
