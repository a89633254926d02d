/*
 * Query interface over a set of action requests. Filter callbacks get the element, its index and a
 * count left, and return an Int. Their results come back wrapped in FilterResult, which also
 * carries how many were filtered, the total and whether the scan stopped.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.Requests

internal interface ActionRequests<out A : Action<*>> : Requests {

    /**
     * Iteration and size cover only matched, and toString prints only the matched list.
     */
    data class FilterResult<out T>(val matched: List<T>, val filtered: Int, val total: Int, val stopped: Boolean) : Iterable<T> by matched {

        val size get() = matched.size

        // only the matched elements count for equality
        override fun equals(other: Any?) = other is FilterResult<*> && (other === this || matched == other.matched)

        override fun hashCode() = matched.hashCode()

        override fun toString() = matched.toString()
    }

    fun filterActions(predicate: (ClientRequest, idx: Int, left: Int) -> Int): FilterResult<ClientRequest>

    fun findRequest(requestId: String): ActionRequest<out A>?

    fun filterRequests(predicate: (ActionRequest<out A>, idx: Int, left: Int) -> Int): FilterResult<ActionRequest<out A>>

    fun getAllRequests(): List<ActionRequest<out A>>
}
