package io.renbeza.client.transaction

import io.renbeza.client.chunk
import io.renbeza.client.outcomeOf
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.meta.dispatch.OutcomeFactory
import io.renbeza.client.meta.dispatch.ResponseCallback

/**
 * Calls [call] and hands its amount or failure to [responseCallback]; without a result, the next chunk of
 * [lastData] is processed, or the request is aborted when there are no more chunks.
 */
internal suspend fun callAwaitingCallbackMethod(
    responseCallback: ResponseCallback<Amount>,
    request: Request,
    lastData: Any?,
    call: suspend (Request, LoyaltyToken?) -> Any?,
    callRequest: Request,
    loyaltyToken: LoyaltyToken?,
) {

    // An exception thrown by call becomes a failure outcome and is not propagated to the caller.
    val outcome = try {
        outcomeOf(Amount::class.java, call(callRequest, loyaltyToken), null)
    } catch (e: Throwable) {
        OutcomeFactory.outcomeOf(null, e)
    }

    // A failure is reported first, so the chunk and result paths run only without one.
    outcome.failure?.also {
        responseCallback.failWith(request, it)
    }
        ?: if (outcome.result == null && lastData != null) {
            chunk(lastData)
                ?.takeIf { !it.last }
                ?.also { responseCallback.processChunk(it) }
                ?: responseCallback.abort(request, -5, "no more chunks")
        } else {
            // Reached when the result is non-null or when there is no lastData.
            responseCallback.invoke(request, outcome.result as Amount)
        }

}
