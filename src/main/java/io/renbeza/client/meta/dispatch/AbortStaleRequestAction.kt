/*
 * Builds a callback that, when run while the holder reports a resumed activity and the request is
 * still PROCESSING, either only logs a request older than twenty minutes as stale at level 6 or
 * tries to abort a younger one with a cause naming the holder's label and the uuid.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestState
import java.util.UUID
import java.util.concurrent.TimeUnit

internal class AbortStaleRequestAction<T>(
        private val activityHolder: RenbezaClientManager,
        private val request: ClientRequest,
        private val engine: RequestDispatcher<*>,
        private val uuid: UUID,
        require: Int) : () -> Unit {

    private val requestCode = require

    override fun invoke() = abortIfBackground()

    fun abortIfBackground() {
        val activity = activityHolder.resumedActivity
        if (activity != null && request.state == RequestState.PROCESSING) {

            // The age check comes first, so an old request is never aborted and its activity is
            // never moved to the back.
            if (request.isOlderThan(20L, TimeUnit.MINUTES)) {
                engine.log.log(6,
                    IllegalStateException("stale after delay: $request", null).withAppSwitchTraceOf(engine.client),
                    "Ignoring stale request: %s -> %s", request, engine)
            } else {
                val cause = "must remain in background: ${activityHolder.label()}: $uuid"

                // The activity is moved to the back only when attemptAbort returns true.
                if (request.attemptAbort(requestCode, cause, true)) {
                    engine.log.log(5, "Attempting coerced abort, %s -> %s: %s", cause, request, activity)
                    activity.moveTaskToBack(true)
                }
            }
        }
    }
}
