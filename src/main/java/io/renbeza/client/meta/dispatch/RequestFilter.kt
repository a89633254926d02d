/*
 * Scores a candidate against the request: 2 once count reaches 16, 3 for another non-final,
 * non-read-only request, and 0 otherwise.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action

internal class RequestFilter(private val request: ClientRequest) : (ActionRequest<out Action<*>>, Int, Int) -> Int {

    override fun invoke(candidate: ActionRequest<out Action<*>>, count: Int, delta: Int): Int = when {
        count >= 16 -> 2
        !candidate.state.final && !candidate.descriptor.readOnly && candidate.requestId != request.requestId -> 3
        else -> 0
    }

}
