/*
 * Lets an onStore handler answer with the store to configure, given as a Store or a StoreReference
 * with an optional partner terminal id; each invoke returns a Boolean.
 */
package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.domain.Store

interface ConfigureRenbezaOnStoreCallback : Action.ChunkableCallback<Store> {

    operator fun invoke(request: Request, store: Store, partnerTerminalId: String?): Boolean
    operator fun invoke(request: Request, storeReference: StoreReference<*>, partnerTerminalId: String?): Boolean

    @Deprecated("As of 1.7.0, use invoke(request, acquirerStoreIdReferenceOf(acquirerStoreId))", ReplaceWith("callback(request, acquirerStoreIdReferenceOf(acquirerStoreId))"))
    operator fun invoke(request: Request, acquirerStoreId: String): Boolean

    /**
     * Delegates to the three-argument reference overload with a null partner terminal id.
     */
    operator fun invoke(request: Request, storeReference: StoreReference<*>): Boolean
        = invoke(request, storeReference, null as String?)
}
