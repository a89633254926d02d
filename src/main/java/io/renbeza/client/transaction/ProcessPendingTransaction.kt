/*
 * Declares an action that asks for a pending payment or refund to be processed, and a companion
 * whose call functions build that action and hand it to the transaction manager. The action object
 * is also its own handler: it relays the request, abort, card-data, failure and success events to
 * one CallerCallback. The caller therefore sees every answer through that single callback. The
 * short overload passes process = true and no request code. The long overload passes both to
 * createRequestOrDefault as given.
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
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.dispatch.BlockingAction
import io.renbeza.client.meta.dispatch.invokeWithPayload
import io.renbeza.client.meta.marshalling.createRequestOrDefault

/**
 * Action that has the Renbeza app process a pending payment or refund: the one of [requestId], or
 * the first pending one when `null`.
 */
@Require(Privileges.GET_TRANSACTIONS_REMOTE)
public interface ProcessPendingTransaction : CardTransactionAction<Transaction> {

	/**
	 * Defaults to null; each action built by call overrides it with the requestId it was given.
	 */
	public val requestId: String? get() = null

	public companion object Caller : Action.Caller {

		@Require(Privileges.GET_TRANSACTIONS_REMOTE)
		@JvmStatic
		public fun call(manager: TransactionManager, requestId: String?, callback: CallerCallback<Transaction>): Request {
			return call(manager, requestId, true, null, callback)
		}

		@Require(Privileges.GET_TRANSACTIONS_REMOTE)
		@JvmStatic
		public fun call(manager: TransactionManager, requestId: String?, process: Boolean?, requestCode: Long?, callback: CallerCallback<Transaction>): Request {
			// The anonymous object is the action and its request and abort handlers at once, so
			// the manager can route every event to this one object.
			return manager.createRequestOrDefault(requestCode, process, object : BlockingAction<Transaction>(), ProcessPendingTransaction, RequestHandlerOnRequest, RequestHandlerOnAbort {

				// Captures the call's argument as the action's property.
				override val requestId: String? = requestId

				override fun onAbort(request: Request, aborted: Boolean, failure: Failure?) {
					callback.onAbort(request, aborted, failure)
				}

				override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
					callback.onCardData(request, type, cardData)
				}

				override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
					// The BlockingAction handling runs first, then the callback gets any
					// Transaction the failure carries together with the failure itself.
					super<BlockingAction>.onFailure(manager, request, failure)
					callback.invoke(failure.get(Transaction::class.java), failure)
				}

				override fun onRequest(request: Request) {
					callback.onRequest(request)
				}

				override fun onSuccess(request: Request, result: Transaction) {
					// On success the callback gets the result with a null failure.
					callback(result, null)
				}

				override fun toString(): String {
					// A null requestId shows as "first", e.g. request-id: first.
					return invokeWithPayload("ProcessPendingTransaction.call", requestCode, "request-id: ${requestId ?: "first"}")
				}

			})
		}

	}

}
