/*
 * Presents an ActionDelegate as the GetTransaction contract. The request id comes from the first
 * positional argument, and failures are passed back to the delegate.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.dispatch.DelegatingHandler
import io.renbeza.client.transaction.GetTransaction

class GetTransactionAction(delegate: ActionDelegate) :
        DelegatingHandler<Transaction>(delegate), GetTransaction {

    /**
     * This follows the same fallback as GetReceiptAction: a missing first argument becomes
     * MISSING_REQUEST_ID rather than null.
     */
    override val requestId = delegate.arg1(String::class.java, false) ?: TransactionFactory.MISSING_REQUEST_ID

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }
}
