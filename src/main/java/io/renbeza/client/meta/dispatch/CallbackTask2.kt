package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Request

/**
 * Dispatches [failure] for [action], or to [callback] when one is given.
 */
internal class CallbackTask2(
    private val callback: CallerCallback<Request>?,
    private val dispatcher: RequestDispatcher<*>,
    private val action: Action<*>,
    private val timeout: Long?,
    private val failure: FailureImpl?
) : () -> Unit {

    override fun invoke() { runCallback() }

    fun runCallback() {
        // Without a caller callback there is no one to hand the failure to, so it is logged;
        // otherwise the callback gets it with no result.
        if (callback == null) {
            dispatcher.log.log(5, failure?.asFailureException(), "Cannot dispatch %s (%s ms): %s", action, timeout, failure)
        } else {
            callback.invoke(null, failure)
        }
    }
}
