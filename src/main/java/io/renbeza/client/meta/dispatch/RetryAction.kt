package io.renbeza.client.meta.dispatch

/**
 * Dispatches the given failure for the request again if the engine accepts it.
 */
internal class RetryAction<T>(private val request: ClientRequest, private val engine: RequestDispatcher<*>, private val failure: FailureImpl) : () -> Unit {

    override fun invoke() = retry()

    fun retry() {
        // complete() ignores a request that is already final, so the failure is dispatched once.
        engine.complete(request, null, failure)
    }
}
