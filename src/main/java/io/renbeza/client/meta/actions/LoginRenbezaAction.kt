/*
 * Handles a login request with a Boolean result and passes failures to the delegate. Credential
 * requests are forwarded through invokeCallback.
 */
package io.renbeza.client.meta.actions

import android.util.Pair
import io.renbeza.client.Action
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.dispatch.DelegatingHandler

internal class LoginRenbezaAction(
    delegate: ActionDelegate
) : DelegatingHandler<Boolean>(delegate), LoginRenbeza {

    override val processingUpdates: Boolean = delegate.processingUpdates
    /**
     * Falls back to false when the delegate gives no first argument.
     */
    override val force: Boolean = delegate.arg1(Boolean::class.java) ?: false

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
            delegate.callOnFailure(manager, request, failure)

    override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) {
        // State and key travel together as one android.util.Pair, alongside the callback that
        // receives the credentials.
        invokeCallback(request, Pair(state, key), callback)
    }

}
