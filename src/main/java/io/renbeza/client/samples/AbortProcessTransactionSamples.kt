/*
 * Shows four ways for the point-of-sale side to request a transaction from the client's
 * transaction manager and then try to abort it. For cancellation, payment and refund, an anonymous
 * transaction object supplies the result callbacks. `requestFor` hands the new `Request` to a
 * private helper, which registers an abort attempt with `randomDelay` and then calls
 * `request.process()`. The loyalty flow instead tries to abort from inside `onAmount` of a private
 * class that also receives the abort outcome through `onAbort`. Every flow reports only through
 * the client's logger, and each public sample returns what `requestFor` returns.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.RefundTransaction

import kotlin.jvm.JvmStatic

/** Samples demonstrating the application side aborting of a request. */
object AbortProcessTransactionSamples {

	/**
	 * Requests a cancellation and processes it, while attempting to abort it
	 * after a random delay bounded by [maxWaitBeforeAbort]. If the abort
	 * succeeds, `onFailure` is called with failure code 800.
	 */
	@JvmStatic
	fun abortCancelTransactionSample(client: Client, requestId: String? = null, maxWaitBeforeAbort: Long = 2000): Boolean {
		// The callbacks and the process helper both capture this, so the whole flow logs through
		// one client logger.
		val log = client.log
		val cancellation = object : CancelTransaction {
			override val requestId = requestId
			override fun onSuccess(request: Request, result: Transaction) {
				// A non-null `abortAttempted` on a successful result means an abort was tried but
				// the transaction still completed.
				val message = if (request.abortAttempted != null) "Processed cancellation, abort attempt unsuccessful: %s -> %s"
				else "Processed cancellation: %s -> %s"
				log(message, result.state, result)
			}
			override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
				// The branches are tested in order, so code 800 is reported as an abort before the
				// `abortAttempted` check is reached. For cancellations the app-side cancel code
				// checked is 900, while the other flows check 1100.
				val message = if (request == null) "Could not get request id for cancellation"
				else if (failure.code == 800) "Cancellation aborted by POS app"
				else if (failure.code == 900) "Cancellation cancelled in Renbeza app"
				else if (request.abortAttempted != null) "Could not process cancellation, abort attempt unsuccessful"
				else "Could not process cancellation"
				// The failure is logged as an exception together with its request id, code,
				// detailed code and message. The attached `Transaction` is printed when there is
				// one, otherwise the text "no transaction".
				log(failure.asFailureException(request), "%s: %s -> %d/%d - %s: %s", message,
					failure.requestId, failure.code, failure.detailedCode, failure.message, failure.get(Transaction::class.java) ?: "no transaction")
			}
		}
		// The lambda runs with the `Request` the manager created for this cancellation. The
		// Boolean from `requestFor` is passed straight back to the caller.
		return client.transactionManager.requestFor(cancellation) { request ->
			processCancellation(log, cancellation, maxWaitBeforeAbort, request)
		}
	}
	private fun processCancellation(logger: Logger, cancellation: CancelTransaction, maxWaitBeforeAbort: Long, request: Request) {
		logger("Got request id for cancellation: %s -> %s", request.id, cancellation)
		// The abort block is registered before `process()` starts, so the abort attempt can land
		// while the request is being processed.
		randomDelay(maxWaitBeforeAbort) {
			// A true result only means the attempt was made. Per the KDoc, a granted abort later
			// arrives in `onFailure` as code 800, and a refused one ends in `onSuccess` with
			// `abortAttempted` set.
			if (request.abort(42, "POS app abort")) {
				logger("Cancellation abort attempted: %s", request)
			} else logger("Cannot abort cancellation: %s", request)
		}
		// Processing starts whether or not the abort attempt has run yet, and its outcome is
		// reported through the cancellation's callbacks.
		request.process()
	}

	/**
	 * Requests a payment and processes it, while attempting to abort it after
	 * a random delay bounded by [maxWaitBeforeAbort]. If the abort succeeds,
	 * `onFailure` is called with failure code 800.
	 */
	@JvmStatic
	fun abortPaymentTransactionSample(client: Client, amount: Amount, maxWaitBeforeAbort: Long = 2000): Boolean {
		val log = client.log
		val payment = object : PaymentTransaction {
			override val amount = amount
			override fun onSuccess(request: Request, result: Transaction) {
				val message = if (request.abortAttempted != null) "Processed payment, abort attempt unsuccessful: %s -> %s"
				else "Processed payment: %s -> %s"
				log(message, result.state, result)
			}
			override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
				// Same branch order as the cancellation handler, but an app-side cancellation of a
				// payment is recognised by code 1100.
				val message = if (request == null) "Could not get request id for payment"
				else if (failure.code == 800) "Payment aborted by POS app"
				else if (failure.code == 1100) "Payment cancelled in Renbeza app"
				else if (request.abortAttempted != null) "Could not process payment, abort attempt unsuccessful"
				else "Could not process payment"
				log(failure.asFailureException(request), "%s: %s -> %d/%d - %s: %s", message,
					failure.requestId, failure.code, failure.detailedCode, failure.message, failure.get(Transaction::class.java) ?: "no transaction")
			}
		}
		// As with the cancellation sample, the payment object passed here is the one whose
		// callbacks receive the result.
		return client.transactionManager.requestFor(payment) { request ->
			processPayment(log, payment, maxWaitBeforeAbort, request)
		}
	}
	/**
	 * This follows the same sequence as the cancellation helper: log the id, schedule the abort,
	 * then process.
	 */
	private fun processPayment(logger: Logger, payment: PaymentTransaction, maxWaitBeforeAbort: Long, request: Request) {
		logger("Got request id for payment: %s -> %s", request.id, payment)
		randomDelay(maxWaitBeforeAbort) {
			if (request.abort(42, "POS app abort")) {
				logger("Payment abort attempted: %s", request)
			} else logger("Cannot abort payment: %s", request)
		}
		request.process()
	}

	/**
	 * Requests a refund and processes it, while attempting to abort it after
	 * a random delay bounded by [maxWaitBeforeAbort]. The abort attempt passes
	 * a handler that logs whether the abort was granted. If the abort
	 * succeeds, `onFailure` is called with failure code 800.
	 */
	@JvmStatic
	fun abortRefundTransactionSample(client: Client, amount: Amount, maxWaitBeforeAbort: Long = 2000): Boolean {
		val log = client.log
		val refund = object : RefundTransaction {
			override val amount = amount
			override fun onSuccess(request: Request, result: Transaction) {
				val message = if (request.abortAttempted != null) "Processed refund, abort attempt unsuccessful: %s -> %s"
				else "Processed refund: %s -> %s"
				log(message, result.state, result)
			}
			override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
				// The branch order and codes match the payment handler, so an aborted refund is
				// identified by 800 before any other check.
				val message = if (request == null) "Could not get request id for refund"
				else if (failure.code == 800) "Refund aborted by POS app"
				else if (failure.code == 1100) "Refund cancelled in Renbeza app"
				else if (request.abortAttempted != null) "Could not process refund, abort attempt unsuccessful"
				else "Could not process refund"
				log(failure.asFailureException(request), "%s: %s -> %d/%d - %s: %s", message,
					failure.requestId, failure.code, failure.detailedCode, failure.message, failure.get(Transaction::class.java) ?: "no transaction")
			}
		}
		return client.transactionManager.requestFor(refund) { request ->
			processRefund(log, refund, maxWaitBeforeAbort, request)
		}
	}
	private fun processRefund(logger: Logger, refund: RefundTransaction, maxWaitBeforeAbort: Long, request: Request) {
		logger("Got request id for refund: %s -> %s", request.id, refund)
		randomDelay(maxWaitBeforeAbort) {
			// Unlike the cancellation and payment helpers, this call also passes a handler. The
			// grant or refusal is therefore reported separately from the returned Boolean, which
			// only tells whether the attempt could be made.
			val abortResult = request.abort(42, "POS app abort") { abortedRequest, aborted, failure ->
				logAbortResult(logger, abortedRequest, aborted, failure)
			}
			if (abortResult) {
				logger("Refund abort attempted: %s", request)
			} else logger("Cannot abort refund: %s", request)
		}
		request.process()
	}
	/**
	 * Receives the handler's arguments. A granted abort is logged with its accompanying failure; a
	 * refused one is logged with the request alone.
	 */
	private fun logAbortResult(logger: Logger, request: Request, aborted: Boolean, failure: Failure?) {
		if (aborted) {
			logger("Abort granted for request for refund: %s -> %s", request, failure)
		} else logger("Abort not granted for request for refund: %s", request)
	}

	/**
	 * Requests a loyalty payment. When the loyalty token arrives and
	 * [abortEnabled] is set, the App attempts to abort via the amount
	 * callback; otherwise, or if the abort cannot be attempted, it replies
	 * with half the amount. The outcome of the abort is reported to the
	 * [RequestHandlerOnAbort] implementation of the handler.
	 */
	@JvmStatic
	fun abortLoyaltyTransactionSample(client: Client, amount: Amount, abortEnabled: Boolean = true): Boolean {
		val logger = client.log
		// The same object serves as the transaction and as the abort handler, because
		// `LoyaltyPayment` also implements `RequestHandlerOnAbort`.
		val payment = LoyaltyPayment(amount, logger, abortEnabled)
		return client.transactionManager.requestFor(payment) { request -> processLoyaltyPayment(logger, payment, request) }
	}
	/**
	 * No abort is scheduled here; for loyalty payments the abort is tried only inside `onAmount`,
	 * once the token arrives.
	 */
	private fun processLoyaltyPayment(logger: Logger, loyaltyPayment: LoyaltyPayment, request: Request) {
		logger("Got request id for loyalty payment: %s -> %s", request.id, loyaltyPayment)
		request.process()
	}
	/**
	 * It keeps the logger and the abort flag so that `onAmount` can decide between aborting and
	 * replying, and so that every callback logs to the same place.
	 */
	private class LoyaltyPayment(
		override val amount: Amount,
		private val logger: Logger,
		private val abortEnabled: Boolean
	) : LoyaltyTransaction, RequestHandlerOnAbort {
		override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>) {
			logger("Incoming loyalty token: %s -> %s", request, loyaltyToken)
			// `abort` starts as the flag and is then replaced by `callback.abort`'s result. It
			// ends true only if aborting is enabled and the attempt was accepted. For example,
			// with the flag true but `callback.abort` returning false, it ends false and the
			// amount is sent.
			var abort = abortEnabled
			if (abort) {
				abort = callback.abort(request, 42, "POS app abort")
				if (abort) {
					logger("Loyalty payment abort attempted, waiting for Renbeza reply: %s", request)
				} else {
					logger("Cannot abort loyalty payment: %s", request)
				}
			}
			if (!abort) {
				// The halved amount is sent only when no abort is pending; after an accepted abort
				// attempt the callback is left unanswered so the platform's reply decides the
				// outcome.
				callback(request, amount.div(2))
			}
		}
		/**
		 * Called with the final decision on the abort attempted in `onAmount`. The failure is
		 * logged only when the abort was granted.
		 */
		override fun onAbort(request: Request, aborted: Boolean, failure: Failure?) {
			if (aborted) {
				logger("Abort granted for request for loyalty payment: %s -> %s", request, failure)
			} else logger("Abort not granted for request for loyalty payment: %s", request)
		}
		override fun onSuccess(request: Request, result: Transaction) {
			val message = if (request.abortAttempted != null) "Processed loyalty payment, abort attempt unsuccessful: %s -> %s"
				else "Processed loyalty payment: %s -> %s"
			logger(message, result.state, result)
		}
		override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
			// As in the other flows, code 800 is checked before `abortAttempted`, so a granted
			// abort is not reported as an unsuccessful attempt.
			val message = if (request == null) "Could not get request id for loyalty payment"
			else if (failure.code == 800) "Loyalty payment aborted by POS app"
			else if (failure.code == 1100) "Loyalty payment cancelled in Renbeza app"
			else if (request.abortAttempted != null) "Could not process loyalty payment, abort attempt unsuccessful"
			else "Could not process loyalty payment"
			logger(failure.asFailureException(request), "%s: %s -> %d/%d - %s: %s", message,
				failure.requestId, failure.code, failure.detailedCode, failure.message, failure.get(Transaction::class.java) ?: "no transaction")
		}
	}
}
