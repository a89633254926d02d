/*
 * Presents an ActionDelegate as a ProcessPendingTransaction. It takes the pending request id from
 * the first argument, copies the processing flags, and relays card data, results and failures back
 * to the delegate.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.DelegatingHandler
import io.renbeza.client.transaction.ProcessPendingTransaction

class ProcessPendingTransactionAction(delegate: ActionDelegate) :
        DelegatingHandler<Transaction>(delegate), ProcessPendingTransaction {

    override val processingUpdates = delegate.processingUpdates
    override val earlyResult = delegate.earlyResult
    /**
     * No MISSING_REQUEST_ID fallback is applied here, unlike the Get actions, so requestId is
     * whatever arg1 returns.
     */
    override val requestId = delegate.arg1(String::class.java)

    /**
     * Does the same work as onResult but can be called directly.
     */
    fun relayResult(request: Request, result: Transaction?, failure: Failure?) {
        delegate.callOnResult(request, result, failure)
    }

    /**
     * Card data reaches the delegate along with the type of the flow that produced it.
     */
    override fun onCardData(request:Request, type: TransactionType, cardData: CardData){
        delegate.callOnCardData(request, type, cardData)
    }


    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }

    /**
     * Every outcome goes to the delegate, whether it is a result, a failure, or both.
     */
    override fun onResult(request: Request, result: Transaction?, failure: Failure?) {
        delegate.callOnResult(request, result, failure)
    }
}
