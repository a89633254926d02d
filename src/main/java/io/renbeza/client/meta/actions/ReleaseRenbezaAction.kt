/*
 * Handles a release request whose result type is Capabilities, and passes failures unchanged to
 * the delegate.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.meta.dispatch.DelegatingHandler

internal class ReleaseRenbezaAction(
    delegate: ActionDelegate
) : DelegatingHandler<Capabilities>(delegate), ReleaseRenbeza {

    /**
     * Read once from the delegate when the object is built.
     */
    override val processingUpdates: Boolean = delegate.processingUpdates

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
            delegate.callOnFailure(manager, request, failure)

}
