package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback

/**
 * Dispatches [failure] for [action], or to [callback] when one is given.
 */
class CallbackTask2(
    private val callback: CallerCallback?,
    private val dispatcher: RequestDispatcher,
    private val action: Action,
    private val timeout: Long?,
    private val failure: FailureImpl?
) : () -> Unit {

    override fun invoke() { runCallback() }

    fun runCallback() {
        // Without a caller callback, the failure goes through the action path with null
        // capabilities and the stored timeout.
        if (callback == null) {
            dispatcher.dispatch(action, null, timeout, failure, false)
        } else {
            dispatcher.dispatchWithCallback(null, failure, callback)
        }
    }
}
