package io.renbeza.client.meta.dispatch

internal class ResolveResponseAction<T>(
        private val response: Any?,
        private val engine: RequestDispatcher<*>,
        private val request: ClientRequest,
        private val fallbackValue: Any?,
        private val fallbackState: Any?,
        private val retry: Boolean) : () -> Unit {

    override fun invoke() = run()

    fun run() {
        val failure = failureOf(response)
        // Without a resolved failure, the value falls back to fallbackValue. The outcome falls
        // back to fallbackState.
        engine.complete(request, failure?.value ?: fallbackValue, failure ?: fallbackState)
    }
}
