/*
 * Handles a Renbeza key request through DelegatingHandler and passes failures to the delegate.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.meta.dispatch.DelegatingHandler
import io.renbeza.client.meta.bundle.lookup

internal class GetRenbezaKeyAction(
    delegate: ActionDelegate
) : DelegatingHandler<RenbezaKey>(delegate), GetRenbezaKey {

    /**
     * Read from the delegate's first argument, with false as the second parameter of arg1. When
     * arg1 gives null, the value comes from lookup("missing").
     */
    override val type: RenbezaKeyType =
        delegate.arg1(RenbezaKeyType::class.java, false) ?: lookup("missing", RenbezaKeyType::class.java)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
            delegate.callOnFailure(manager, request, failure)

}
