/*
 * Handles a launch request with a Boolean result and passes failures unchanged to the delegate.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.meta.dispatch.DelegatingHandler

internal class LaunchRenbezaAction(
    delegate: ActionDelegate
) : DelegatingHandler<Boolean>(delegate), LaunchRenbeza {

    /**
     * The delegate's first argument as a String, or null when arg1 gives none.
     */
    override val action: String? =
        delegate.arg1(String::class.java)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
            delegate.callOnFailure(manager, request, failure)

}
