/*
 * Adapts an ActionDelegate into the GetReceipt contract. It reads the request id from the first
 * argument and forwards failures to the delegate.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Receipt
import io.renbeza.client.meta.dispatch.DelegatingHandler
import io.renbeza.client.transaction.GetReceipt

class GetReceiptAction(delegate: ActionDelegate) :
        DelegatingHandler<Receipt>(delegate), GetReceipt {

    /**
     * When the first argument is absent, the shared MISSING_REQUEST_ID text is used instead, so
     * requestId is never null here.
     */
    override val requestId = delegate.arg1(String::class.java, false) ?: TransactionFactory.MISSING_REQUEST_ID

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }
}
