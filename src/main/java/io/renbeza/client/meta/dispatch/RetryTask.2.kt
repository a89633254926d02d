package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action

/**
 * Dispatches [action] again with the captured capabilities, timeout and value.
 */
class RetryTask(
    private val dispatcher: RequestDispatcher,
    private val action: Action,
    private val capabilities: RenbezaCapabilities,
    private val timeout: Long?,
    private val taskValue: Any?
) : () -> Unit {

    override fun invoke() { run() }

    fun run() {
        // Every run dispatches again with the same captured values; this task changes no state
        // between runs.
        dispatcher.dispatch(action, capabilities, timeout, taskValue, false)
    }
}
