/*
 * Turns an ActionDelegate into a LoyaltyTransaction. The amount, scheme, POS reference, store-card
 * option, surcharge flag and tipping are read from six positional arguments, and the processing
 * flags are copied from the delegate. Card data, results and failures are relayed back to the
 * delegate. The amount lookup is the one place that differs from the payment variant: it
 * substitutes a placeholder when the argument is missing.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.Action
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Tipping
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.DelegatingHandler
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.StoreCard

class LoyaltyTransactionAction(delegate: ActionDelegate) :
        DelegatingHandler<Transaction>(delegate), LoyaltyTransaction {

    /**
     * Both flags are read once, at construction; later changes on the delegate are not seen.
     */
    override val processingUpdates = delegate.processingUpdates
    override val earlyResult = delegate.earlyResult
    /**
     * A missing amount becomes TransactionFactory.unknownAmount, which is -1 in DKK, so `amount`
     * is non-null. PaymentTransactionAction reads the same position without this fallback.
     */
    override val amount = delegate.arg1(Amount::class.java, false) ?: TransactionFactory.unknownAmount
    /**
     * Arguments 2 to 6 must stay in this order to match how the delegate's positional arguments
     * are filled.
     */
    override val scheme = delegate.arg2(Scheme::class.java)
    override val posReferenceNumber = delegate.arg3(String::class.java)
    override val storeCard = delegate.arg4(StoreCard::class.java)
    override val surcharge = delegate.arg5(Boolean::class.java)
    override val tipping = delegate.arg6(Tipping::class.java)

    /**
     * This does the same as onResult but is not an override, so it can be called directly outside
     * the interface callback path.
     */
    fun relayResult(request: Request, result: Transaction?, failure: Failure?) {
        delegate.callOnResult(request, result, failure)
    }

    /**
     * Card data is forwarded together with the transaction type, so the delegate can tell which
     * flow produced it.
     */
    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        delegate.callOnCardData(request, type, cardData)
    }



    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }

    /**
     * Every result, including a null result with a failure, reaches the delegate unchanged.
     */
    override fun onResult(request: Request, result: Transaction?, failure: Failure?) {
        delegate.callOnResult(request, result, failure)
    }

    /**
     * The loyalty token and the caller's Amount callback go to the inherited invokeCallback; this
     * class does not compute an amount itself.
     */
    override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>) {
        invokeCallback(request, loyaltyToken, callback)
    }

}
