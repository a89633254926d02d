/*
 * Builds refund requests on a transaction manager from an amount, an optional scheme, an optional
 * POS reference, a process flag and a request code. Each shorter call overload fills the arguments
 * it omits and forwards to the seven-argument overload. That overload wraps the values in one
 * anonymous blocking action that also implements this interface and the request and abort handler
 * interfaces. The action relays every notification it gets (request, card data, abort, failure and
 * success) to the single CallerCallback.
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
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.dispatch.BlockingAction
import io.renbeza.client.meta.dispatch.invokeWithPayload
import io.renbeza.client.meta.marshalling.createRequestOrDefault

/**
 * Action that refunds the specified amount on the customer's payment card. A `null` amount requests
 * a late-amount refund.
 */
@Require(Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT)
public interface RefundTransaction : CardTransactionAction<Transaction> {

    // -- Fields ------------------------------------------------------------------------------------------------------

	/**
	 * The requested refund amount, or `null` for a late-amount refund.
	 */
	public val amount: Amount?

	/**
	 * Optional POS reference number of the refund.
	 */
	public val posReferenceNumber: String? get() = null

	/**
	 * An explicit card scheme for the transaction. `Null` means that the default card scheme is used.
	 */
	public val scheme: Scheme? get() = null

	// -- Methods -----------------------------------------------------------------------------------------------------

	public companion object Caller : Action.Caller {

        @Require(Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT)
		@JvmStatic
		public fun call(manager: TransactionManager, amount: Amount?, callback: CallerCallback<Transaction>): Request {
			// Scheme, POS reference and request code default to null and process defaults to true
			// here, the same defaults the three- and four-argument overloads use.
			return call(manager, amount, null, null, true, null, callback)
		}

        @Require(Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT)
		@JvmStatic
		public fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, callback: CallerCallback<Transaction>): Request {
			return call(manager, amount, scheme, null, true, null, callback)
		}

        @Require(Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT)
		@JvmStatic
		public fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, posReferenceNumber: String?, callback: CallerCallback<Transaction>): Request {
			return call(manager, amount, scheme, posReferenceNumber, true, null, callback)
		}

        @Require(Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT)
		@JvmStatic
		public fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, posReferenceNumber: String?, process: Boolean?, callback: CallerCallback<Transaction>): Request {
			// Only this overload and the one below let the caller choose process; null is passed
			// through unchanged rather than replaced by true.
			return call(manager, amount, scheme, posReferenceNumber, process, null, callback)
		}

        @Require(Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT)
		@JvmStatic
		public fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, posReferenceNumber: String?, process: Boolean?, requestCode: Long?, callback: CallerCallback<Transaction>): Request {
			// The process flag and the request code go to createRequestOrDefault, and the
			// anonymous object captures the call arguments for its lifetime.
			return manager.createRequestOrDefault(requestCode, process, object : BlockingAction<Transaction>(), RefundTransaction, RequestHandlerOnRequest, RequestHandlerOnAbort {

				// These overrides expose the captured arguments as the action's properties,
				// replacing the interface's null defaults for the scheme and the POS reference.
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
					// The BlockingAction failure handling runs first, and only after it returns is
					// the caller's callback invoked.
					super<BlockingAction>.onFailure(manager, request, failure)
					// The callback receives whatever Transaction the failure yields for that
					// class, together with the failure itself.
					callback.invoke(failure.get(Transaction::class.java), failure)
				}

				override fun onRequest(request: Request) {
					callback.onRequest(request)
				}

				override fun onSuccess(request: Request, result: Transaction) {
					// A null second argument marks success, while the failure path always passes a
					// non-null failure.
					callback(result, null)
				}

				override fun toString(): String {
					// For a late-amount refund with no scheme or reference, the payload reads
					// "amount: late; scheme: default; pos-ref-number: none".
					return invokeWithPayload("RefundTransaction.call", requestCode, "amount: ${amount ?: "late"}; scheme: ${scheme ?: "default"}; pos-ref-number: ${posReferenceNumber ?: "none"}")
				}

			})
		}

	}

}
