/*
 * Handles the result of obtaining a request. A null request passes the skipped value through as
 * the response. A real request has its obtain time recorded and logged, then is put in the
 * engine's pending map unless that map is full. A non-null response leads to dispatch type 0x6E
 * with a rejection or failure callback, a null one to type 10, and engine.dispatchCallback runs
 * the chosen pair.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.Tier

internal class ResponseHandler<T> (
            private val requestStartMillis: Long,
            private val cached: Boolean,
            private val engine: RequestEngine<T, *, *, *, *>,
            private val handler: RequestHandlerOnRequest?,
            private val action: Action<*>,
            private val timeout: Long?,
            private val callback: CallerCallback<Request>?) : (ClientRequest?, Any?, Int?) -> Unit {

    override fun invoke(request: ClientRequest?, skipped: Any?, op: Int?) = handleResult(request, skipped, op)

    fun handleResult(request: ClientRequest?, skipped: Any?, op: Int?) {
        val clientResponse: Any?
        if (request == null) {
            clientResponse = skipped
        } else {
            val requestTimeMillis = System.currentTimeMillis() - requestStartMillis
            request.obtainDuration = requestTimeMillis
            // The slow threshold is 1500 ms when cached and 5000 ms otherwise. For example, an
            // uncached request obtained after 6000 ms logs at level 5 instead of 3.
            val timeoutMillis = if (cached) 1500 else 5000
            val logger = engine.client.statLogger
            val detail = if (requestTimeMillis >= timeoutMillis) 5 else 3
            if (logger?.isLoggable(detail) == true) {
                val mode = if (cached) "already" else "not"
                logger.log(detail, "Request obtained after ~%dms when %s connected: %s", requestTimeMillis, mode, request)
            }

            // Register the request as pending under the dispatch lock, or reject it when too many are pending
            val cancelCtx = synchronized(engine.requests.monitor) {

                val requests = engine.requests.storage.requests
                val elementCount = requests.size
                // canProceed is both the log level and the verdict, judged on the size before
                // insertion. At 16 or more the request is rejected with a local failure at level
                // 6. At or above the configured limit (default 3, clamped to 2..10) only the level
                // rises to 5. For example, with limit 3 and two pending, the request is added and
                // logged at 4.
                val canProceed = when {
                    elementCount >= 16 -> 6
                    elementCount >= (engine.client.clientOptions.statsOptions?.requestsLimit ?: 3).coerceIn(2, 10) -> 5
                    elementCount > 1 -> 4
                    else -> engine.client.statLogger?.level ?: 3
                }

                if (canProceed == 6) {
                    FailureImpl(code = 250, detailedCode = 330, severity = 200, origin = Tier.LOCAL, message = "too many pending requests")
                } else {
                    requests[request.id] = request
                    null
                }.also {
                    val statLogger = engine.client.statLogger
                    if (statLogger?.isLoggable(canProceed) == true) {
                        statLogger.log(canProceed, "%d pending requests: %s -> %s", elementCount, request, requests)
                    }
                }
            }

            clientResponse = cancelCtx
        }

        // Pick the dispatch type and the callback to run for the result
        val onResponse = when {
            handler != null -> when {
                clientResponse != null -> 0x6E to { engine.reject(request, clientResponse) }
                else -> 10 to { handler.onRequest(request!!) }
            }
            else -> (if (clientResponse != null) 0x6E else 10) to { if (callback != null) callback.invoke(request, failureOf(clientResponse)) }
        }
        engine.dispatchCallback(request, onResponse.first, onResponse.second)
    }
}
