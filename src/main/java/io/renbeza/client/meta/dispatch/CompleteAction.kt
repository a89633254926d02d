/*
 * Callback that, when invoked, completes the given request on the engine with null.
 */
package io.renbeza.client.meta.dispatch

internal class CompleteAction<T>(private val engine: RequestEngine<T, *, *, *, *>, private val request: ClientRequest) : () -> Unit {

    override fun invoke() = run()

    fun run() {
        engine.complete(request, null)
    }
}
