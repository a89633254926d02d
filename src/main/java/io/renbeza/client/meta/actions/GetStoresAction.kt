/*
 * Handles a store-list request on ListActionBase and passes failures to the delegate.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetStores
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.ListActionBase

internal class GetStoresAction(
    delegate: ActionDelegate
) : ListActionBase<Store>(delegate), GetStores {

    /**
     * The delegate's first argument, or null when arg1 gives none.
     */
    override val query: String? =
        delegate.arg1(String::class.java)

    /**
     * The delegate's second argument; it stays nullable, so a missing value is null rather than
     * false.
     */
    override val linked: Boolean? =
        delegate.arg2(Boolean::class.java)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
            delegate.callOnFailure(manager, request, failure)

}
