package io.renbeza.client.meta.dispatch

/**
 * Dispatches the given failure for the request again if the engine accepts it.
 */
internal class RetryAction<T>(private val request: ClientRequest, private val engine: RequestEngine<T, *, *, *, *>, private val failure: ClientResponse) : () -> Unit {

    override fun invoke() = retry()

    fun retry() {
        // The result of markDone(true) both gates the dispatch and is passed on as the retry flag.
        val permitted = request.markDone(true)
        if (engine.shouldDispatch(request, failure, permitted)) {
            engine.dispatchResult(request, outcome = failure, retry = permitted)
        }
    }
}
