package io.renbeza.client.config

import io.renbeza.client.Request
import io.renbeza.client.chunk
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.OutcomeFactory
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.outcomeOf

/**
 * Awaits [block] and reports its [Store] outcome for [request] to [callback]. Without a result, the next chunk of
 * [chunkedBy] is processed instead, or the request is aborted if there are no more chunks.
 */
internal suspend fun callAwaitingStore(
    callback: ResponseCallback<Store>,
    request: Request,
    chunkedBy: Any?,
    block: suspend (Request, List<String>?) -> Any?,
    _request: Request,
    list: List<String>?
) {
    // A throwing block becomes a failure outcome, so the error is reported to callback instead of
    // escaping this function.
    val outcome = try {
        outcomeOf(
            Store::class.java,
            block(_request, list),
            null
        )
    } catch (e: Throwable) {
        OutcomeFactory.outcomeOf<Any?>(throwable = e)
    }
    val failure = outcome.failure
    // A failure takes precedence over any result.
    if (failure != null) {
        callback.failWith(request, failure)
    } else if (outcome.result == null && chunkedBy != null) {
        val chunk = chunk(chunkedBy)
        // A missing or last chunk ends the request with abort code -5, and no further chunk is
        // processed.
        if (chunk != null && !chunk.last) {
            callback.processChunk(chunk)
        } else {
            callback.abort(request, -5, "no more chunks")
        }
    } else {
        callback.invoke(request, outcome.result as Store)
    }
}
