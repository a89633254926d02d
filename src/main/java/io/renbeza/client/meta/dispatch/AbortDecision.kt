/*
 * Builds an abort outcome with code 800 for one request, logs it, and then decides who finishes
 * the request. A CREATED request, or a read-only PROCESSING request whose action is not a
 * ProcessingAction, is completed here through dispatcher.complete. Any other PROCESSING request is
 * handed to dispatcher.abort. The result is a Pair of that decision and the outcome.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.ProcessingAction
import io.renbeza.client.RequestState

internal class AbortDecision(
    val result: ClientRequest,
    val detailCode: Int,
    val text: String,
    val dispatcher: RequestDispatcher<*>,
    val coerced: Boolean
) : () -> Any? {
    override fun invoke(): Any? {
        val o1 = ResponseOutcome(
            detailedCode = detailCode,
            message = text,
            requestId = result.requestId,
            code = 800
        )
        dispatcher.log?.let { logger ->
            val reason = if (coerced) "coerced for" else "requested by"
            if (logger.isLoggable(4)) {
                val event = logger.toLogMessage(
                    "Abort %s client for %srequest: %s -> (%d, %s)",
                    reason,
                    result,
                    if (result.submitted != null) "submitted " else "",
                    o1.detailedCode,
                    o1.message
                )
                event?.let { logger.log(logger.tag, 4, it) }
            }
        }
        var handled = false
        // Any state other than these two leaves handled false, so nothing is completed and (false,
        // o1) is returned.
        when (result.state) {
            RequestState.CREATED -> {
                handled = true
            }
            RequestState.PROCESSING -> {
                if (result.action !is ProcessingAction && result.readOnly) {
                    handled = true
                } else return (dispatcher.abort(result, detailCode, text, coerced).first to o1)
            }
            else -> {
            }
        }
        return handled.also { if (it) dispatcher.complete(result, null, o1) } to o1
    }
}
