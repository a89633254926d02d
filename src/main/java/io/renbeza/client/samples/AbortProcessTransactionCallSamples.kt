package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.LoyaltyTransactionOnAmount
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.RefundTransaction

import java.util.concurrent.atomic.AtomicReference

/**
 * Sample code for how to abort an ongoing transaction.
 */
internal object AbortProcessTransactionCallSamples {

    /**
     * Start a loyalty payment transaction call and abort it after a [maxWaitBeforeAbort] ms. Use a callback that will
     * succeed or fail with an abort error.
     *
     * @param client the client
     * @param amount the amount to pay
     * @param scheme the loyalty scheme, or null
     * @param maxWaitBeforeAbort the maximum number of milliseconds before the payment may be aborted automatically
     * @return the transaction request for the payment
     */
    @JvmStatic
    fun abortLoyaltyTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null, maxWaitBeforeAbort: Long = 2000): Request? {
        val logger: Logger = client.log
        // The callback reads this reference, but it is set only after call() returns, so a
        // callback that runs before then sees null.
        val requestRef: AtomicReference<Request?> = AtomicReference()
        // Whenever the loyalty step asks for an amount, it answers with half the payment amount.
        val payload = LoyaltyTransactionOnAmount { request, token, callback -> callbackWithHalfAmount(amount, request, token, callback) }
        // This object also implements RequestHandlerOnAbort, so the abort outcome is logged by
        // onAbort here. The refund sample instead passes its abort handler straight to abort().
        val callback = object : CallerCallback<Transaction>, RequestHandlerOnAbort {

            override fun invoke(transaction: Transaction?, failure: Failure?) {
                val request = requestRef.get()
                val result: Any = transaction ?: "no transaction"
                when {
                    failure == null -> {
                        // A non-null abortAttempted with no failure means the abort was tried but
                        // the payment still went through.
                        if (request?.abortAttempted != null)
                            logger("Processed loyalty payment, abort attempt unsuccessful: %s", result)
                        else
                            logger("Processed loyalty payment: %s", result)
                    }
                    // Reached only with a non-null failure and no request yet; code 800 and 1100
                    // are not checked here, so even an abort failure gets this generic message.
                    request == null -> logger(failure.asFailureException(), "Could not get request id for loyalty payment")
                    // Code 800 is logged as an abort by this POS app.
                    failure.code == 800 -> logger(failure.asFailureException(), "Loyalty payment aborted by POS app: %s", result)
                    // Code 1100 is logged as a cancellation in the Renbeza app, not by this app.
                    failure.code == 1100 -> logger(failure.asFailureException(), "Loyalty payment cancelled in Renbeza app: %s", result)
                    // A failure with an abort attempt that did not end with code 800 or 1100: the
                    // abort did not take effect and the transaction failed for another reason.
                    request.abortAttempted != null -> logger(failure.asFailureException(), "Could not process loyalty payment, abort attempt unsuccessful: %s", result)
                    else -> logger(failure.asFailureException(), "Could not process loyalty payment: %s", result)
                }
            }

            // The failure is logged only when the abort is granted; a refused abort logs just the
            // request.
            override fun onAbort(request: Request, aborted: Boolean, failure: Failure?) {
                if (aborted)
                    logger("Abort granted for request for loyalty payment: %s -> %s", request, failure)
                else
                    logger("Abort not granted for request for loyalty payment: %s", request)
            }

        }
        requestRef.set(LoyaltyTransaction.Caller.call(
                client.transactionManager,
                amount,
                scheme = scheme,
                loyaltyTransactionOnAmount = payload,
                callback = callback
        ));
        (requestRef.get())?.let { request ->
            logger("Got request id for loyalty payment: %s -> %s", request.id, request.action)
            // The abort runs after a delay of at most maxWaitBeforeAbort ms, so the transaction
            // may finish before abort() is tried.
            randomDelay(maxWaitBeforeAbort) {
                // A false result means the request could not be aborted at this point; the outcome
                // still arrives through invoke().
                if (request.abort(42, "POS app abort"))
                    logger("Loyalty payment abort attempted: %s", request)
                else
                    logger("Cannot abort loyalty payment: %s", request)
            }
        }
        // Null if call() returned no request; in that case no abort is ever scheduled.
        return requestRef.get()
    }

    /**
     * The token is not used; the amount handed back is always half the requested amount, via the
     * Amount div function.
     */
    private fun callbackWithHalfAmount(amount: Amount, request: Request, token: LoyaltyToken, callback: Action.Callback<Amount>)
        = callback(request, amount.div(2)) // callback with half amount for loyalty

    /**
     * Start a payment transaction call and abort it after a [maxWaitBeforeAbort] ms. Use a callback that will succeed
     * or fail with an abort error.
     *
     * @param client the client
     * @param amount the amount of the payment
     * @param maxWaitBeforeAbort the maximum number of milliseconds before the payment may be aborted automatically
     * @return the transaction request for the payment
     */
    @JvmStatic
    fun abortPaymentTransactionSample(client: Client, amount: Amount, maxWaitBeforeAbort: Long = 2000): Request? {
        val logger: Logger = client.log
        val requestRef: AtomicReference<Request?> = AtomicReference()
        // Same flow as the loyalty sample, with the callback as a lambda and no onAbort handler.
        requestRef.set(PaymentTransaction.Caller.call(
                client.transactionManager,
                amount,
                callback = { transaction, failure ->
                    val request = requestRef.get()
                    val result: Any = transaction ?: "no transaction"
                    when {
                        failure == null -> {
                            if (request?.abortAttempted != null)
                                logger("Processed payment, abort attempt unsuccessful: %s", result)
                            else
                                logger("Processed payment: %s", result)
                        }
                        request == null -> logger(failure.asFailureException(), "Could not get request id for payment")
                        failure.code == 800 -> logger(failure.asFailureException(), "Payment aborted by POS app: %s", result)
                        failure.code == 1100 -> logger(failure.asFailureException(), "Payment cancelled in Renbeza app: %s", result)
                        request.abortAttempted != null -> logger(failure.asFailureException(), "Could not process payment, abort attempt unsuccessful: %s", result)
                        else -> logger(failure.asFailureException(), "Could not process payment: %s", result)
                    }
                }
        ));
        (requestRef.get())?.let { request ->
            logger("Got request id for payment: %s -> %s", request.id, request.action)
            randomDelay(maxWaitBeforeAbort) {
                if (request.abort(42, "POS app abort"))
                    logger("Payment abort attempted: %s", request)
                else
                    logger("Cannot abort payment: %s", request)
            }
        }
        return requestRef.get()
    }

    /**
     * Start a refund transaction call and abort it after a [maxWaitBeforeAbort] ms. Use a callback that will succeed
     * or fail with an abort error.
     *
     * @param client the client
     * @param amount the amount to refund
     * @param maxWaitBeforeAbort the maximum number of milliseconds before the refund may be aborted automatically
     * @return the transaction request for the refund
     */
    @JvmStatic
    fun abortRefundTransactionSample(client: Client, amount: Amount, maxWaitBeforeAbort: Long = 2000): Request? {
        val logger: Logger = client.log
        val requestRef: AtomicReference<Request?> = AtomicReference()
        // Same flow as the payment sample, but the abort outcome is handled by a handler passed to
        // abort() further down.
        requestRef.set(RefundTransaction.Caller.call(
                client.transactionManager,
                amount,
                callback = { transaction, failure ->
                    val request = requestRef.get()
                    val result: Any = transaction ?: "no transaction"
                    when {
                        failure == null -> {
                            if (request?.abortAttempted != null)
                                logger("Processed refund, abort attempt unsuccessful: %s", result)
                            else
                                logger("Processed refund: %s", result)
                        }
                        request == null -> logger(failure.asFailureException(), "Could not get request id for refund")
                        failure.code == 800 -> logger(failure.asFailureException(), "Refund aborted by POS app: %s", result)
                        failure.code == 1100 -> logger(failure.asFailureException(), "Refund cancelled in Renbeza app: %s", result)
                        request.abortAttempted != null -> logger(failure.asFailureException(), "Could not process refund, abort attempt unsuccessful: %s", result)
                        else -> logger(failure.asFailureException(), "Could not process refund: %s", result)
                    }
                }
        ));
        (requestRef.get())?.let { request ->
            logger("Got request id for refund: %s -> %s", request.id, request.action)
            randomDelay(maxWaitBeforeAbort) {
                // The handler given here reports whether the abort was granted, apart from the
                // transaction callback, which still gets the final result.
                if (request.abort(42, "POS app abort") { abortRequest, aborted, failure ->
                            if (aborted)
                                logger("Abort granted for request for refund: %s -> %s", abortRequest, failure)
                            else
                                logger("Abort not granted for request for refund: %s", abortRequest)
                        }
                )
                    logger("Refund abort attempted: %s", request)
                else
                    logger("Cannot abort refund: %s", request)
            }
        }
        return requestRef.get()
    }

    /**
     * Start a cancellation transaction call and abort it after a [maxWaitBeforeAbort] ms. Use a callback that will
     * succeed or fail with an abort error.
     *
     * @param client the client
     * @param requestId the request id of the transaction to cancel
     * @param maxWaitBeforeAbort the maximum number of milliseconds before the cancellation may be aborted
     *                           automatically
     * @return the transaction request for the cancellation
     */
    @JvmStatic
    fun abortCancelTransactionSample(client: Client, requestId: String? = null, maxWaitBeforeAbort: Long = 2000): Request? {
        val logger: Logger = client.log
        val requestRef: AtomicReference<Request?> = AtomicReference()
        // A null requestId is passed on to CancelTransaction unchanged; the result is logged by
        // logCancellationResult.
        requestRef.set(CancelTransaction.Caller.call(
                client.transactionManager,
                requestId,
                callback = { transaction, failure -> logCancellationResult(requestRef, logger, transaction, failure) }
        ));
        (requestRef.get())?.let { request ->
            logger("Got request id for cancellation: %s -> %s", request.id, request.action)
            randomDelay(maxWaitBeforeAbort) {
                if (request.abort(42, "POS app abort"))
                    logger("Cancellation abort attempted: %s", request)
                else
                    logger("Cannot abort cancellation: %s", request)
            }
        }
        return requestRef.get()
    }

    /**
     * Same branch order as the other callbacks: success first, then a missing request, then the
     * failure codes, then a failed abort attempt.
     */
    private fun logCancellationResult(requestRef: AtomicReference<Request?>, logger: Logger, transaction: Transaction?, failure: Failure?) {
        val request = requestRef.get()
        val result: Any = transaction ?: "no transaction"
        when {
            failure == null -> {
                if (request?.abortAttempted != null)
                    logger("Processed cancellation, abort attempt unsuccessful: %s", result)
                else
                    logger("Processed cancellation: %s", result)
            }
            request == null -> logger(failure.asFailureException(), "Could not get request id for cancellation")
            failure.code == 800 -> logger(failure.asFailureException(), "Cancellation aborted by POS app: %s", result)
            // Cancellation checks 900 here, where the payment, refund and loyalty callbacks check
            // 1100 for the same "cancelled in Renbeza app" case.
            failure.code == 900 -> logger(failure.asFailureException(), "Cancellation cancelled in Renbeza app: %s", result)
            request.abortAttempted != null -> logger(failure.asFailureException(), "Could not process cancellation, abort attempt unsuccessful: %s", result)
            else -> logger(failure.asFailureException(), "Could not process cancellation: %s", result)
        }
    }

}
