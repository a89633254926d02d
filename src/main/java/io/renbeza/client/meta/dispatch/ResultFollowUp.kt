/*
 * Runs a result that CompleteRequest deferred. It returns true once the request is disposed or has
 * been completed with engine.complete, and false while the result is not ready.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.logging.LogEvent

internal class ResultFollowUp(
    private val request: ClientRequest,
    private val engine: RequestDispatcher<*>,
    private val value: Any?,
    private val fallback: Any?,
    private val outcome: Any?,
    private val finalizer: ActivityTracker,
) : (Boolean?, Boolean, Boolean) -> Boolean {

    override fun invoke(onResumed: Boolean?, timedOut: Boolean, isResumed: Boolean): Boolean {
        if (request.disposed) {
            return true
        }
        // A timeout forces completion even when onResumed is false. A null onResumed also counts
        // as ready, so for example (null, false, false) completes the request.
        if (onResumed == false && !timedOut) {
            val log = engine.log
            if (log != null && log.isEnabled(2)) {
                val event = log.toLogMessage("Delayed result not ready: '%s' -> %s: %s", finalizer.resumedLabel(onResumed), request, engine)
                if (event is LogEvent) log.log(log.tag, 2, event)
            }
            return false
        }
        val log = engine.log
        if (log != null && log.isEnabled(4)) {
            val event = log.toLogMessage("Delayed result %s: '%s' -> %s: %s", if (timedOut) "forced" else "ready", finalizer.resumedLabel(onResumed), request, engine)
            if (event is LogEvent) log.log(log.tag, 4, event)
        }
        // The stored value is preferred over fallback, and the original outcome is passed on
        // unchanged.
        engine.complete(request, value ?: fallback, outcome)
        return true
    }

}
