/*
 * A purchase whose final amount is decided only after the customer's loyalty token has been read.
 * The `Caller` builds an anonymous `BlockingAction` implementing this interface and gives it to
 * `manager.createRequestOrDefault`, then returns the resulting `Request`. Abort, card-data and
 * request events go straight to the caller's callback. The amount question goes to the supplied
 * `LoyaltyTransactionOnAmount`, which answers through its own `Action.Callback`. Failures run the
 * `BlockingAction` handling first and then reach the callback together with any transaction the
 * failure carries.
 */
package io.renbeza.client.transaction

import io.renbeza.client.onAbort
import io.renbeza.client.onCardData
import io.renbeza.client.onRequest
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Tipping
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.dispatch.BlockingAction
import io.renbeza.client.meta.dispatch.invokeWithPayload
import io.renbeza.client.meta.marshalling.createRequestOrDefault

/**
 * Action that reads the customer's loyalty token first and charges the amount that [onAmount]
 * gives for it.
 */
@Require(Privileges.PURCHASE)
public interface LoyaltyTransaction : CardTransactionAction<Transaction>, LoyaltyTransactionOnAmount {

	/** The amount the loyalty step starts from. */
	public val amount: Amount

	/**
	 * Optional POS reference number. The description shows `null` as "none".
	 */
	public val posReferenceNumber: String? get() = null

	/** An explicit card scheme; [Scheme.NO_SCHEME] asks for none. */
	public val scheme: Scheme? get() = null

	/**
	 * The `Caller`'s object does not override `storeCard`, `surcharge` or `tipping`, so calls made
	 * through it keep `null` for all three.
	 */
	public val storeCard: StoreCard? get() = null

	public val surcharge: Boolean? get() = null

	public val tipping: Tipping? get() = null

	public companion object Caller : Action.Caller {

		@Require(Privileges.PURCHASE)
		@JvmStatic
		public fun call(manager: TransactionManager, amount: Amount, loyaltyTransactionOnAmount: LoyaltyTransactionOnAmount, callback: CallerCallback<Transaction>): Request {
			// Short form: `process` is true, with no scheme, POS reference number or request code.
			return call(manager, amount, null, null, loyaltyTransactionOnAmount, true, null, callback)
		}

		/**
		 * Parameters with defaults come before required ones, so a Kotlin caller that skips them
		 * must name `loyaltyTransactionOnAmount` and `callback`.
		 */
		@Require(Privileges.PURCHASE)
		@JvmStatic
		public fun call(manager: TransactionManager, amount: Amount, scheme: Scheme? = null, posReferenceNumber: String? = null, loyaltyTransactionOnAmount: LoyaltyTransactionOnAmount, process: Boolean? = true, requestCode: Long? = null, callback: CallerCallback<Transaction>): Request {
			// `requestCode` and `process` are passed unchanged to `createRequestOrDefault`.
			return manager.createRequestOrDefault(requestCode, process, object : BlockingAction<Transaction>(), LoyaltyTransaction, RequestHandlerOnRequest, RequestHandlerOnAbort {

				override val amount: Amount = amount
				override val posReferenceNumber: String? = posReferenceNumber
				override val scheme: Scheme? = scheme

				// The amount charged is the one that the supplied handler passes back through
				// `callback`, not necessarily `amount`.
				override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>) {
					loyaltyTransactionOnAmount.onAmount(request, loyaltyToken, callback)
				}

				// `aborted` and any failure are passed on as received.
				override fun onAbort(request: Request, aborted: Boolean, failure: Failure?) {
					callback.onAbort(request, aborted, failure)
				}

				override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
					callback.onCardData(request, type, cardData)
				}

				override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
					super<BlockingAction>.onFailure(manager, request, failure)
					// `failure.get(Transaction::class.java)` supplies whatever transaction the
					// failure holds, so the callback can get a result alongside the failure.
					callback.invoke(failure.get(Transaction::class.java), failure)
				}

				override fun onRequest(request: Request) {
					callback.onRequest(request)
				}

				override fun onSuccess(request: Request, result: Transaction) {
					// Success always reaches the callback with a `null` failure.
					callback(result, null)
				}

				override fun toString(): String {
					// A `null` scheme is shown as "default" and a missing POS reference number as
					// "none".
					return invokeWithPayload("LoyaltyTransaction.call", requestCode, "amount: $amount; scheme: ${scheme ?: "default"}; pos-ref-number: ${posReferenceNumber ?: "none"}")
				}

			})
		}

	}

}
