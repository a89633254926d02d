package io.renbeza.client.config

import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.chunk
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.dispatch.OutcomeFactory
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.outcomeOf

/**
 * Awaits [block] and reports its [RenbezaCredentials] outcome for [request] to [callback]. Without a result, the next
 * chunk of [chunkedBy] is processed instead, or the request is aborted if there are no more chunks.
 */
internal suspend fun callAwaitingRenbezaCredentials(
    callback: ResponseCallback<RenbezaCredentials>,
    request: Request,
    chunkedBy: Any?,
    block: suspend (Request, LoginRenbeza.State, RenbezaKey) -> Any?,
    _request: Request,
    state: LoginRenbeza.State,
    key: RenbezaKey
) {
    // Exceptions from block are turned into a failure outcome, so callback still gets an answer
    // when the login step throws.
    val outcome = try {
        outcomeOf(
            RenbezaCredentials::class.java,
            block(_request, state, key),
            null
        )
    } catch (e: Throwable) {
        OutcomeFactory.outcomeOf<Any?>(throwable = e)
    }
    val failure = outcome.failure
    // A failure is checked first and wins over any result.
    if (failure != null) {
        callback.failWith(request, failure)
    } else if (outcome.result == null && chunkedBy != null) {
        val chunk = chunk(chunkedBy)
        // A last or missing chunk aborts the request with code -5.
        if (chunk != null && !chunk.last) {
            callback.processChunk(chunk)
        } else {
            callback.abort(request, -5, "no more chunks")
        }
    } else {
        callback.invoke(request, outcome.result as RenbezaCredentials)
    }
}
