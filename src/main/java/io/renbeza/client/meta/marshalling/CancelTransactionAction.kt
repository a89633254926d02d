/*
 * Adapts a generic ActionDelegate into the CancelTransaction contract. The request id comes from
 * the delegate's first positional argument, and failures go straight back to the delegate.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.dispatch.DelegatingHandler
import io.renbeza.client.transaction.CancelTransaction

class CancelTransactionAction(delegate: ActionDelegate) :
        DelegatingHandler<Transaction>(delegate), CancelTransaction {

    /**
     * Unlike GetReceiptAction and GetTransactionAction, which pass false and fall back to
     * MISSING_REQUEST_ID, this passes true and applies no fallback.
     */
    override val requestId = delegate.arg1(String::class.java, true)

    /**
     * Pure pass-through: nothing is recorded here, so any failure handling lives in the delegate.
     */
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }
}
