package io.renbeza.client.meta.dispatch

internal class ResolveResponseAction<T>(
        private val response: Any?,
        private val engine: RequestEngine<T, *, *, *, *>,
        private val request: ClientRequest,
        private val fallbackValue: Any?,
        private val fallbackState: Any?,
        private val retry: Boolean) : () -> Unit {

    override fun invoke() = run()

    fun run() {
        val failure = response.resolveResponse()
        // Without a resolved failure, the value falls back to fallbackValue. The outcome falls
        // back to fallbackState, then to the request's current outcome.
        engine.dispatchResult(request, failure?.value ?: fallbackValue, failure ?: fallbackState ?: request.outcome, retry)
    }
}
