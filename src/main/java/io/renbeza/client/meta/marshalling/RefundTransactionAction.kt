/*
 * Adapts an ActionDelegate into a RefundTransaction. It reads only the amount, scheme and POS
 * reference, from arguments 1 to 3, and it copies the processing flags. Card data, results and
 * failures are relayed back to the delegate, just as in the payment adapter.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.DelegatingHandler
import io.renbeza.client.transaction.RefundTransaction

class RefundTransactionAction(delegate: ActionDelegate) :
        DelegatingHandler<Transaction>(delegate), RefundTransaction {

    /**
     * Both flags are read a single time, when the object is built.
     */
    override val processingUpdates = delegate.processingUpdates
    override val earlyResult = delegate.earlyResult
    /**
     * A refund reads only three arguments; there is no store-card, surcharge or tipping position,
     * unlike payments.
     */
    override val amount = delegate.arg1(Amount::class.java)
    override val scheme = delegate.arg2(Scheme::class.java)
    override val posReferenceNumber = delegate.arg3(String::class.java)

    /**
     * This is a public mirror of onResult, for callers outside the callback interface.
     */
    fun relayResult(request: Request, result: Transaction?, failure: Failure?) {
        delegate.callOnResult(request, result, failure)
    }


    /**
     * Forwards card data together with its transaction type.
     */
    override fun onCardData(request:Request, type: TransactionType, cardData: CardData){
        delegate.callOnCardData(request, type, cardData)
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }

    /**
     * Results and failures are passed on without being inspected.
     */
    override fun onResult(request: Request, result: Transaction?, failure: Failure?) {
        delegate.callOnResult(request, result, failure)
    }
}
