/*
 * Settles a request's result into a numeric status and value, then records the outcome with the
 * dispatcher. If the request is already final, the result is only logged and the pair (0, null) is
 * returned. Otherwise the stored record for the request id is read. When that record is COMPLETED,
 * its earlier result wins: a ResponseOutcome makes the state FAILED, and anything else makes it
 * SUCCEEDED. With no completed record, a null value means SUCCEEDED. A status of 3 or more also
 * builds a ResultFollowUp, which is passed to updateRecord together with the deadline.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.logging.LogEvent

internal class CompleteRequest(
    private val request: ClientRequest,
    private val value: Any?,
    private val engine: RequestDispatcher<*>,
    private val fallback: Any?,
    private val tag: String,
    private val finalizer: ActivityTracker,
) : () -> Pair<Int, Any?> {

    override fun invoke(): Pair<Int, Any?> {

        // This stays 0 on the already-final path and is later set from options.resumedDeadline,
        // falling back to 0 when that is null.
        var baseDeadline = 0L
        val resolved: Pair<Int, Any?>

        if (request.state.final) {

            val outValue = value
            val outError = failureOf(outValue, rootCause = true)
            val requestFault = outError?.isUnmarshalled == true && outError.origin == Tier.REMOTE
            // The log level is 3 only when the root failure was unmarshalled and came from
            // Tier.REMOTE; every other value, including null, logs at 5.
            val outStatus = if (requestFault) 3 else 5
            val log = engine.log
            if (log != null && log.isEnabled(outStatus)) {
                // When value is null, the message shows fallback instead.
                val event = log.createEvent("Request already final, ignoring result: '%s' -> %s: %s", tag, request, outValue ?: fallback)
                if (event is LogEvent) log.log(log.tag, outStatus, event) else if (event != null) log.log(log.tag, outStatus, event)
            }

            return Pair(0, null)

        } else {

            // The record is read while holding engine.requests.monitor, so the lookup is made
            // under the same lock as other users of that monitor. It is null when no record has
            // this id, and that case takes the last else branch.
            val client = synchronized(engine.requests.monitor) { engine.requests.storage.records[request.id] }
            val finalStatus: RequestState
            val finalValue: Any?
            val passChunks: Boolean

            if (client?.state == RequestState.COMPLETED) {

                val prevValue = client?.result
                val prevFailure: ResponseOutcome? = prevValue as? ResponseOutcome

                if (prevFailure != null) {

                    val log = engine.log
                    if (log != null && log.isEnabled(3)) {
                        // The pair chooses the log form. If handled is true, the message has no
                        // cause. Otherwise the cause is the incoming Throwable, or the previous
                        // failure as an exception for a chunked request, or null.
                        val (existingHandled, existingFault) = if (prevFailure.matchesReason(value)) {
                            // Handled response code failure or the same response failure, pass through.
                            Pair(true, null)
                        } else if (value is Throwable) {
                            // We did receive a Java exception, pass it through.
                            Pair(false, value)
                        } else if (request.chunked) {
                            Pair(false, prevFailure.asFailureException())
                        } else {
                            Pair(false, null)
                        }

                        val event = if (existingHandled) {
                            log.createEvent("Request already failed: '%s' -> %s: %s", tag, request, prevValue)
                        } else {
                            log.createEvent(existingFault, "Request already failed, ignoring failure: '%s' -> %s: %s -> %s", tag, request, value, prevValue)
                        }
                        if (event is LogEvent) log.log(log.tag, 3, event) else if (event != null) log.log(log.tag, 3, event)

                    }

                    // The earlier failure replaces the new value. For a chunked request,
                    // passChunks forces status 0 further down.
                    finalStatus = RequestState.FAILED
                    finalValue = prevValue
                    passChunks = request.chunked

                } else {

                    // An earlier non-failure result is kept; fallback is used only when that
                    // result was null.
                    finalValue = prevValue ?: fallback
                    finalStatus = RequestState.SUCCEEDED
                    passChunks = false

                    // Only a failure value is logged.
                    val log = engine.log
                    // A null value means there is nothing to report, so nothing is logged.
                    if (log != null && value != null && log.isEnabled(3)) {
                        val event = log.createEvent(throwableOf(value), "Request already completed, ignoring failure: '%s' -> %s: %s -> %s", tag, request, value, finalValue)
                        if (event is LogEvent) log.log(log.tag, 3, event) else if (event != null) log.log(log.tag, 3, event)
                    }

                }

            } else {

                // Example: value is an error and fallback is null, giving the error with FAILED.
                // Value is null and fallback is X, giving X with SUCCEEDED.
                finalValue = fallback ?: value
                finalStatus = if (value == null) RequestState.SUCCEEDED else RequestState.FAILED
                passChunks = false

            }

            baseDeadline = request.options.resumedDeadline ?: 0L

            val newStatus: Int
            // The branch order matters, because passChunks wins over the tag check. Trace for tag
            // "B": info not settled, client resumed, no matching request, subscribedTime set and
            // resumedDeadline 5000 give 3, which builds a follow-up. The same path with deadline 0
            // gives 2.
            when {
                passChunks -> {
                    newStatus = 0
                }
                tag == "B" -> {
                    if (request.info.isSettled()) {
                        newStatus = 2
                    } else if (!engine.client.clientManager.resumed) {
                        newStatus = 1
                    } else if (engine.requests.filterRequests(RequestFilter(request)).firstOrNull() != null) {
                        newStatus = 2
                    } else if (request.subscribedTime() == null) {
                        newStatus = 1
                    } else {
                        newStatus = if (baseDeadline != 0L) 3 else 2
                    }
                }
                else -> {
                    newStatus = 1
                }
            }

            resolved = Pair(newStatus, finalValue)
            // A status of 3 or more defers the result to a follow-up.
            val followUp = if (newStatus >= 3) ResultFollowUp(request, engine, finalValue, fallback, value, finalizer) else null
            if (finalStatus.final) {
                // followUp is null whenever the status is below 3.
                engine.updateRecord(request, finalStatus, followUp, baseDeadline)
            } else {
                engine.updateRecord(request, finalStatus, callback = followUp, deadline = baseDeadline)
            }

        }

        // resolved is assigned only on the non-final path, because the already-final path returns
        // early.
        return resolved

    }

}
