/*
 * Scores an action 1 when it shares the wrapped request's request code and its state is at most
 * COMPLETED, and 0 otherwise.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestState

internal class RequestMatcher(private val request: ClientRequest) : (ActionRequest<*>, Int, Int) -> Int {

    override fun invoke(action: ActionRequest<*>, index: Int, count: Int) = matchesRequest(action, index, count)

    fun matchesRequest(action: ActionRequest<*>, index: Int, count: Int): Int = if (
            action.requestCode == request.requestCode &&
            action.state <= RequestState.COMPLETED
    ) 1 else 0
}
