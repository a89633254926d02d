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
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Tipping
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.dispatch.BlockingAction
import io.renbeza.client.meta.dispatch.invokeWithPayload
import io.renbeza.client.meta.marshalling.createRequestOrDefault

/**
 * Action that charges the specified amount to the customer's payment card. A `null` amount requests
 * a late-amount payment.
 */
@Require(Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT)
public interface PaymentTransaction : CardTransactionAction<Transaction> {

	/** The requested amount, or `null` for a late-amount payment. */
	public val amount: Amount?

	/** Optional POS reference number of the payment. */
	public val posReferenceNumber: String? get() = null

	/** An explicit card scheme for the transaction. `Null` means that the default card scheme is used. */
	public val scheme: Scheme? get() = null

	/** Whether the card is to be stored; `null` leaves it to the Renbeza app. */
	public val storeCard: StoreCard? get() = null

	/** Whether a surcharge may be added; `null` leaves it to the Renbeza app. */
	public val surcharge: Boolean? get() = null

	/** Tipping for the payment; `null` leaves it to the Renbeza app. */
	public val tipping: Tipping? get() = null

	public companion object Caller : Action.Caller {

		@Require(Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT)
		@JvmStatic
		public fun call(manager: TransactionManager, amount: Amount?, callback: CallerCallback<Transaction>): Request {
			return call(manager, amount, null, null, true, null, callback)
		}

		@Require(Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT)
		@JvmStatic
		public fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, callback: CallerCallback<Transaction>): Request {
			return call(manager, amount, scheme, null, true, null, callback)
		}

		@Require(Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT)
		@JvmStatic
		public fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, posReferenceNumber: String?, callback: CallerCallback<Transaction>): Request {
			return call(manager, amount, scheme, posReferenceNumber, true, null, callback)
		}

		@Require(Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT)
		@JvmStatic
		public fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, posReferenceNumber: String?, process: Boolean?, requestCode: Long?, callback: CallerCallback<Transaction>): Request {
			return manager.createRequestOrDefault(requestCode, process, object : BlockingAction<Transaction>(), PaymentTransaction, RequestHandlerOnRequest, RequestHandlerOnAbort {

				override val amount: Amount? = amount
				override val posReferenceNumber: String? = posReferenceNumber
				override val scheme: Scheme? = scheme

				override fun onAbort(request: Request, aborted: Boolean, failure: Failure?) {
					callback.onAbort(request, aborted, failure)
				}

				override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
					callback.onCardData(request, type, cardData)
				}

				override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
					super<BlockingAction>.onFailure(manager, request, failure)
					callback.invoke(failure.get(Transaction::class.java), failure)
				}

				override fun onRequest(request: Request) {
					callback.onRequest(request)
				}

				override fun onSuccess(request: Request, result: Transaction) {
					callback(result, null)
				}

				override fun toString(): String {
					return invokeWithPayload("PaymentTransaction.call", requestCode, "amount: ${amount ?: "late"}; scheme: ${scheme ?: "default"}; pos-ref-number: ${posReferenceNumber ?: "none"}")
				}

			})
		}

	}

}
