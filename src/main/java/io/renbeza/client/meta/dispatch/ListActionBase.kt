package io.renbeza.client.meta.dispatch

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Request
import io.renbeza.client.chunk

/**
 * Base of the list actions made from an [ActionDelegate] (GetStores, GetRuntime, GetTransactions,
 * GetBatches): the items go to the delegate together with their chunk, as the pair a
 * ListActionDelegate takes.
 */
abstract class ListActionBase<T>(delegate: ActionDelegate) : DelegatingHandler<List<T>>(delegate) {

    override fun onSuccess(request: Request, result: List<T>) = delegate.callOnSuccess(request, result to chunk(result))
}
