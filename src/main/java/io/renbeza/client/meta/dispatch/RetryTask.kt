/*
 * Deferred call that completes the request with the stored outcome; the cast throws
 * ClassCastException unless the request is a ClientRequest.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Request

internal class RetryTask(
    private val dispatcher: RequestDispatcher<*>,
    private val request: Request,
    private val outcome: ResponseOutcome,
    private val flag: Boolean
) : () -> Unit {
    override fun invoke() {
        dispatcher.complete(request as ClientRequest, null, outcome)
    }
}
