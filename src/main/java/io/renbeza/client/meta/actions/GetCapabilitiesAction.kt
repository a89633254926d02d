/*
 * Handles a capabilities request through DelegatingHandler and passes failures unchanged to the
 * ActionDelegate's callOnFailure.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.meta.dispatch.DelegatingHandler

internal class GetCapabilitiesAction(
    delegate: ActionDelegate
) : DelegatingHandler<Capabilities>(delegate), GetCapabilities {

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
            delegate.callOnFailure(manager, request, failure)

}
