/*
 * Deferred call that hands the request to dispatcher.complete with both trailing arguments set to
 * null.
 */
package io.renbeza.client.meta.dispatch

internal class ReprocessTask(
    private val dispatcher: RequestDispatcher<*>,
    private val result: ClientRequest
) : () -> Unit {
    override fun invoke() {
        dispatcher.complete(result, null, null)
    }
}
