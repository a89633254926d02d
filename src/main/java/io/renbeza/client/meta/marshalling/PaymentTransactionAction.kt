/*
 * Adapts an ActionDelegate into a PaymentTransaction. It takes the amount, scheme, POS reference,
 * store-card option, surcharge flag and tipping from positional arguments 1 to 6, and it copies
 * the delegate's processing flags. Card data, results and failures are all passed straight back to
 * the delegate.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Tipping
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.DelegatingHandler
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.StoreCard

class PaymentTransactionAction(delegate: ActionDelegate) :
        DelegatingHandler<Transaction>(delegate), PaymentTransaction {

    /**
     * These values are captured once, when the object is constructed.
     */
    override val processingUpdates = delegate.processingUpdates
    override val earlyResult = delegate.earlyResult
    /**
     * There is no fallback here, unlike LoyaltyTransactionAction, so whatever arg1 yields for a
     * missing amount is exposed as is.
     */
    override val amount = delegate.arg1(Amount::class.java)
    /**
     * The argument positions must match the order the delegate stores them in: scheme 2, reference
     * 3, store card 4, surcharge 5, tipping 6.
     */
    override val scheme = delegate.arg2(Scheme::class.java)
    override val posReferenceNumber = delegate.arg3(String::class.java)
    override val storeCard = delegate.arg4(StoreCard::class.java)
    override val surcharge = delegate.arg5(Boolean::class.java)
    override val tipping = delegate.arg6(Tipping::class.java)

    /**
     * This duplicates onResult as a public entry point that does not depend on the interface
     * callback.
     */
    fun relayResult(request: Request, result: Transaction?, failure: Failure?) {
        delegate.callOnResult(request, result, failure)
    }

    /**
     * Forwards card data with its transaction type to the delegate.
     */
    override fun onCardData(request:Request, type: TransactionType, cardData: CardData){
        delegate.callOnCardData(request, type, cardData)
    }


    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }

    /**
     * Results are forwarded unchanged, including when the result is null and only a failure is
     * set.
     */
    override fun onResult(request: Request, result: Transaction?, failure: Failure?) {
        delegate.callOnResult(request, result, failure)
    }
}
