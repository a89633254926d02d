/*
 * Handles a single-store request through DelegatingHandler and passes failures unchanged to the
 * delegate.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.StoreReference
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.DelegatingHandler

internal class GetStoreAction(
    delegate: ActionDelegate
) : DelegatingHandler<Store>(delegate), GetStore {

    /**
     * Taken from the delegate's first argument. It is null when arg1 gives no StoreReference.
     */
    override val storeReference: StoreReference<*>? =
        delegate.arg1(StoreReference::class.java)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
            delegate.callOnFailure(manager, request, failure)

}
