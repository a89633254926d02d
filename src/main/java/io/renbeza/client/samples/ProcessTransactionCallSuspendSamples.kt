package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.FailureException
import io.renbeza.client.Request
import io.renbeza.client.RequestOptions
import io.renbeza.client.Tier
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.LoyaltyTransactionOnAmount
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.RequestHandlerOnTransactionRequestOptions
import io.renbeza.client.transaction.TransactionRequestOptions
import io.renbeza.client.transaction.call
import io.renbeza.client.transaction.callCatching

import java.util.Locale

import kotlin.coroutines.coroutineContext

/* PUBLIC SAMPLES */

@Suppress("RedundantSuspendModifier")
object ProcessTransactionCallSuspendSamples {

    /* PAYMENT TRANSACTION */

    /**
     * Starts a payment process for a pre-known [amount], subject to an optional card [scheme].
     *
     * The processed transaction is logged according to the requested and the applied scheme.
     *
     * @param client A working client instance.
     * @param amount A pre-known amount of an intended payment.
     * @param scheme A specific card scheme (`null` for any/default scheme to apply).
     * @return The processed transaction, or `null` if the payment failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.paymentTransactionSample
     */
    suspend fun paymentTransactionSample(client: Client, amount: Amount?, scheme: Scheme? = null): Transaction? {
        val log = client.log
        return try {
            // This variant throws on failure. Only FailureException is caught below, so any other
            // exception type reaches the caller.
            val transaction = PaymentTransaction.call(client.transactionManager, amount, scheme)
            // A null scheme leaves the choice to the default, so transaction.scheme may or may not
            // be set afterwards. Each branch logs which of these cases happened.
            if (scheme == null) {
                if (transaction.scheme != null) {
                    log("Processed payment with default scheme: %s -> %s: %s -> %s", transaction.state, transaction.store, transaction.scheme, transaction)
                } else {
                    log("Processed payment with no scheme (no default): %s -> %s: %s", transaction.state, transaction.store, transaction)
                }
            } else if (scheme == Scheme.NO_SCHEME) {
                // Asking for NO_SCHEME does not guarantee an unset scheme: a default can still be
                // applied, and that case is logged apart.
                if (transaction.scheme != null) {
                    log("Processed payment with default scheme (ignored no scheme): %s -> %s: %s -> %s", transaction.state, transaction.store, transaction.scheme, transaction)
                } else {
                    log("Processed payment with no scheme: %s -> %s: %s", transaction.state, transaction.store, transaction)
                }
            } else {
                // An explicit scheme was requested, and the applied scheme is logged next to it.
                log("Processed payment with specified scheme: %s -> %s: %s -> %s", transaction.state, transaction.store, transaction.scheme, transaction)
            }
            transaction
        }
        // A specific exception type for when the action has failed
        catch (cause: FailureException) {
            log(cause, "Could not process payment: %s", cause.failure.requestId)
            null
        }
    }

    /**
     * Starts a payment process for an [amount], subject to an optional card [scheme], and
     * returns the outcome instead of throwing on failure.
     *
     * @param client A working client instance.
     * @param amount A pre-known amount of an intended payment.
     * @param scheme A specific card scheme (`null` for any/default scheme to apply).
     * @return The processed transaction, or `null` if the payment failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.paymentTransactionOutcomeSample
     */
    suspend fun paymentTransactionOutcomeSample(client: Client, amount: Amount?, scheme: Scheme? = null): Transaction? {
        val log = client.log
        // Split through the imported component1 and component2 extensions. The transaction is
        // returned as it comes out of the outcome, whether or not a failure was logged.
        val (transaction, failure) = PaymentTransaction.callCatching(client, amount, scheme)
        if (failure != null) {
            log(failure.error, "Could not process payment: %s", failure.requestId)
        }
        return transaction
    }

    /**
     * Starts a payment process without a pre-known amount, subject to an optional card [scheme].
     *
     * @param client A working client instance.
     * @param scheme A specific card scheme (`null` for any/default scheme to apply).
     * @return The processed transaction, or `null` if the payment failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.paymentTransactionLateAmountSample
     */
    suspend fun paymentTransactionLateAmountSample(client: Client, scheme: Scheme? = null): Transaction? {
        val log = client.log
        return try {
            // A null amount starts the payment with no pre-known amount, so the amount is only
            // known from the processed transaction.
            val transaction = PaymentTransaction.call(client.transactionManager, null, scheme)
            // transaction.amount is logged because it is settled during processing, not passed in.
            log("Processed payment: %s -> %s: %s -> %s", transaction.state, transaction.store, transaction.amount, transaction)
            transaction
        }
        // A specific exception type for when the action has failed
        catch (cause: FailureException) {
            log(cause, "Could not process payment: %s", cause.failure.requestId)
            null
        }
    }

    /**
     * Starts a payment process for an [amount], subject to an optional card [scheme], requesting
     * a local receipt and a US card holder locale.
     *
     * The receipt locale and the formatted receipt are logged afterwards.
     *
     * @param client A working client instance.
     * @param amount A pre-known amount of an intended payment.
     * @param scheme A specific card scheme (`null` for any/default scheme to apply).
     * @return The processed transaction, or `null` if the payment failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.paymentTransactionWithReceiptSample
     */

    suspend fun paymentTransactionWithReceiptSample(client: Client, amount: Amount?, scheme: Scheme? = null): Transaction? {
        val log = client.log
        return try {
            // The transaction options are nullable. When they are absent, neither the receipt tier
            // nor the locale is set and the payment still goes ahead.
            val transaction = PaymentTransaction.call(client.transactionManager, amount, scheme, onTransactionRequestOptions = { _: Request, _: RequestOptions, transactionOptions: TransactionRequestOptions? ->
                transactionOptions?.receipt = Tier.LOCAL
                transactionOptions?.cardHolderLocale = Locale.US
            })
            log("Processed payment with localised receipt: %s -> %s: %s", transaction.state, transaction.store, transaction)
            val receipt = transaction.receipt
            // A receipt may be missing even though a local one was asked for, so both the locale
            // and the formatted text fall back to a placeholder.
            val receiptLocale = receipt?.locale ?: "no receipt"
            log("Receipt locale: %s", receiptLocale)
            val receiptFormatted = receipt?.format() ?: "no receipt"
            log(receiptFormatted)
            transaction
        }
        // A specific exception type for when the action has failed
        catch (cause: FailureException) {
            log(cause, "Could not process payment: %s", cause.failure.requestId)
            null
        }
    }

    /**
     * Starts a payment process for an [amount], subject to an optional card [scheme], requesting
     * a local receipt and a US card holder locale, and returns the outcome instead of throwing on
     * failure.
     *
     * @param client A working client instance.
     * @param amount A pre-known amount of an intended payment.
     * @param scheme A specific card scheme (`null` for any/default scheme to apply).
     * @return The processed transaction, or `null` if the payment failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.paymentTransactionWithReceiptOutcomeSample
     */
    suspend fun paymentTransactionWithReceiptOutcomeSample(client: Client, amount: Amount?, scheme: Scheme? = null): Transaction? {
        val log = client.log
        // A function reference is used instead of a lambda, so its parameter list must match the
        // handler exactly.
        val (transaction, failure) = PaymentTransaction.callCatching(client, amount, scheme, onTransactionRequestOptions = ProcessTransactionCallSuspendSamples::applyLocalReceiptAndUsLocale)
        if (failure != null) {
            log(failure.error, "Could not process payment: %s", failure.requestId)
        } else {
            // Safe calls are needed because the destructured transaction is nullable in its type,
            // even on this success branch.
            log("Processed payment with localised receipt: %s -> %s: %s", transaction?.state, transaction?.store, transaction)
            val receipt = transaction?.receipt
            val receiptLocale = receipt?.locale ?: "no receipt"
            log("Receipt locale: %s", receiptLocale)
            val receiptFormatted = receipt?.format() ?: "no receipt"
            log(receiptFormatted)
        }
        return transaction
    }

    /**
     * Requests a local receipt and a US card holder locale, when transaction specific request
     * options are available.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun applyLocalReceiptAndUsLocale(request: Request, requestOptions: RequestOptions, transactionOptions: TransactionRequestOptions?) {
        transactionOptions?.receipt = Tier.LOCAL
        transactionOptions?.cardHolderLocale = Locale.US
    }

    /* LOYALTY TRANSACTION */

    /**
     * Starts a loyalty process for an [amount].
     *
     * Each incoming [LoyaltyToken] is logged and answered with half of the amount of the
     * requested loyalty transaction.
     *
     * @param client A working client instance.
     * @param amount An amount on which a loyalty scheme is applied to.
     * @param scheme A specific loyalty scheme (`null` for any/default scheme to apply).
     * @return The processed transaction, or `null` if the loyalty payment failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.loyaltyTransactionSample
     */
    suspend fun loyaltyTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null): Transaction? {
        val log = client.log
        return try {
            val transaction = LoyaltyTransaction.call(client.transactionManager, amount, scheme, onAmount = LoyaltyTransactionOnAmount { request: Request, token: LoyaltyToken, callback: Action.Callback<Amount> ->
                val action = request.action as LoyaltyTransaction
                log("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)", request, token.token, token.scheme, token.partialPan, token.aid, token.acquirerAid)
                // The answer is the requested amount passed through Amount.div
                // with 2, so the loyalty result covers half of it.
                callback.invoke(request, action.amount.div(2))
            })
            log("Processed loyalty payment: %s -> %s: %s", transaction.state, transaction.store, transaction)
            transaction
        }
        // A specific exception type for when the action has failed
        catch (cause: FailureException) {
            log(cause, "Could not process loyalty payment: %s", cause.failure.requestId)
            null
        }
    }

    /**
     * Starts a loyalty process for an [amount], and returns the outcome instead of throwing on
     * failure.
     *
     * Each incoming [LoyaltyToken] is logged and answered with the amount of the requested
     * loyalty transaction divided by zero.
     *
     * @param client A working client instance.
     * @param amount An amount on which a loyalty scheme is applied to.
     * @param scheme A specific loyalty scheme (`null` for any/default scheme to apply).
     * @return The processed transaction, or `null` if the loyalty payment failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.loyaltyTransactionOutcomeSample
     */
    suspend fun loyaltyTransactionOutcomeSample(client: Client, amount: Amount, scheme: Scheme? = null): Transaction? {
        val log = client.log
        // The handler is wrapped in LoyaltyTransactionOnAmount explicitly, while the suspend
        // samples further down pass a bare lambda.
        val (transaction, failure) = LoyaltyTransaction.callCatching(client, amount, scheme, onAmount = LoyaltyTransactionOnAmount { request: Request, token: LoyaltyToken, callback: Action.Callback<Amount> ->
            val action = request.action as LoyaltyTransaction
            // The token fields are logged before the answer is computed, so they are recorded even
            // when the answer fails.
            log("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)", request, token.token, token.scheme, token.partialPan, token.aid, token.acquirerAid)
            // Division by zero fails the request, so callCatching returns a failure
            callback.invoke(request, action.amount.div(0))
        })
        if (failure != null) {
            log(failure.error, "Could not process loyalty payment: %s", failure.requestId)
        }
        return transaction
    }

    /**
     * Starts a loyalty process for an [amount] with a suspending `onAmount` handler, and returns
     * the outcome instead of throwing on failure.
     *
     * The coroutine context is logged before the call.
     *
     * @param client A working client instance.
     * @param amount An amount on which a loyalty scheme is applied to.
     * @param scheme A specific loyalty scheme (`null` for any/default scheme to apply).
     * @return The processed transaction, or `null` if the loyalty payment failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.loyaltyTransactionOutcomeSuspendSample
     */
    suspend fun loyaltyTransactionOutcomeSuspendSample(client: Client, amount: Amount, scheme: Scheme? = null): Transaction? {
        val log = client.log
        // Logs the caller's coroutine context, for comparison with where the handler runs during
        // the call.
        log("Coroutine context before 'LoyaltyTransaction.callCatching': %s", coroutineContext)
        val (transaction, failure) = LoyaltyTransaction.callCatching(client, amount, scheme, onAmount = { request: Request, token: LoyaltyToken, callback: Action.Callback<Amount> ->
            val action = request.action as LoyaltyTransaction
            log("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)", request, token.token, token.scheme, token.partialPan, token.aid, token.acquirerAid)
            callback.invoke(request, action.amount.div(2))
        })
        if (failure != null) {
            log(failure.error, "Could not process loyalty payment: %s", failure.requestId)
        }
        return transaction
    }

    /**
     * Starts a loyalty process for an [amount] with a suspending `onAmount` handler.
     *
     * The coroutine context is logged before the call.
     *
     * @param client A working client instance.
     * @param amount An amount on which a loyalty scheme is applied to.
     * @param scheme A specific loyalty scheme (`null` for any/default scheme to apply).
     * @return The processed transaction, or `null` if the loyalty payment failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.loyaltyTransactionSuspendSample
     */
    suspend fun loyaltyTransactionSuspendSample(client: Client, amount: Amount, scheme: Scheme? = null): Transaction? {
        val log = client.log
        // The same context is logged before the throwing call, so the two loyalty variants can be
        // compared.
        log("Coroutine context before 'LoyaltyTransaction.callCatching': %s", coroutineContext)
        return try {
            val transaction = LoyaltyTransaction.call(client.transactionManager, amount, scheme, onAmount = { request: Request, token: LoyaltyToken, callback: Action.Callback<Amount> ->
                val action = request.action as LoyaltyTransaction
                log("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)", request, token.token, token.scheme, token.partialPan, token.aid, token.acquirerAid)
                callback.invoke(request, action.amount.div(2))
            })
            log("Processed loyalty payment: %s -> %s: %s", transaction.state, transaction.store, transaction)
            transaction
        }
        // A specific exception type for when the action has failed
        catch (cause: FailureException) {
            log(cause, "Could not process loyalty payment: %s", cause.failure.requestId)
            null
        }
    }

    /**
     * Starts a loyalty process for an [amount] with an additional [TransactionRequestOptions]
     * callback ([RequestHandlerOnTransactionRequestOptions]) enabling card selection.
     *
     * @param client A working client instance.
     * @param amount An amount on which a loyalty scheme is applied to.
     * @param scheme A specific loyalty scheme (`null` for any/default scheme to apply).
     * @param applicationIds Application ids to be used for card selection; if `null` or empty, a
     *        random half of the available application ids is used.
     * @return The processed transaction, or `null` if the loyalty payment failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.loyaltyTransactionWithApplicationIdsAndCardSelectionSample
     */
    suspend fun loyaltyTransactionWithApplicationIdsAndCardSelectionSample(client: Client, amount: Amount, scheme: Scheme? = null, applicationIds: Collection<Aid>? = null): Transaction? {
        val log = client.log
        // The options handler runs before the loyalty amount is requested, so the id list and card
        // selection are set before any token arrives.
        val (transaction, failure) = LoyaltyTransaction.callCatching(client, amount, scheme, onTransactionRequestOptions = RequestHandlerOnTransactionRequestOptions { request: Request, requestOptions: RequestOptions, transactionOptions: TransactionRequestOptions? ->
            if (transactionOptions != null) {
                // Kept before the assignment below so the log can show both the ids in use and the
                // ids first offered. When this is null, the options are left untouched and card
                // selection is not switched on.
                val originalApplicationIds = transactionOptions.applicationIds
                if (originalApplicationIds != null) {
                    // Example: with 5 original ids, the shuffle keeps 2 chosen at random; with 1
                    // or 0 ids the result is empty, because size / 2 rounds down. shuffled()
                    // returns a new list, so originalApplicationIds itself is left unchanged for
                    // the log below. A caller list that is non-null and non-empty is used as
                    // given.
                    transactionOptions.applicationIds = if (applicationIds == null || applicationIds.isEmpty()) originalApplicationIds.shuffled().subList(0, originalApplicationIds.size / 2) else applicationIds
                    // Card selection is only switched on together with a new id list, never on its
                    // own.
                    transactionOptions.cardSelection = true
                    log("Using application ids for card selection mode upfront: %s -> %s", transactionOptions.applicationIds, originalApplicationIds)
                }
            }
        }, onAmount = { request: Request, token: LoyaltyToken, callback: Action.Callback<Amount> ->
            log("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)", request, token.token, token.scheme, token.partialPan, token.aid, token.acquirerAid)
            callback.invoke(request, amount)
        })
        if (failure != null) {
            log(failure.error, "Could not process loyalty payment: %s", failure.requestId)
        }
        return transaction
    }

    /* CANCEL TRANSACTION */

    /**
     * Starts a cancellation process for an optional [requestId] and [locale].
     *
     * @param client A working client instance.
     * @param requestId An identifier of the request to cancel (`null` if not specified).
     * @param locale A locale to use (`null` if not specified).
     * @return The processed transaction, or `null` if the cancellation failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.cancelTransactionSample
     */
    suspend fun cancelTransactionSample(client: Client, requestId: String? = null, locale: Locale? = null): Transaction? {
        val log = client.log
        return try {
            // Both arguments may be null. The failure log below shows the failed request's id next
            // to the id asked for, and the two need not match.
            val transaction = CancelTransaction.call(client.transactionManager, requestId, locale)
            log("Processed cancellation: %s -> %s: %s", transaction.state, transaction.store, transaction)
            transaction
        }
        // A specific exception type for when the action has failed
        catch (cause: FailureException) {
            log(cause, "Could not process payment: %s -> %s", cause.failure.requestId, requestId)
            null
        }
    }

    /**
     * Starts a cancellation process for an optional [requestId] and [locale], and returns the
     * outcome instead of throwing on failure.
     *
     * @param client A working client instance.
     * @param requestId An identifier of the request to cancel (`null` if not specified).
     * @param locale A locale to use (`null` if not specified).
     * @return The processed transaction, or `null` if the cancellation failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.cancelTransactionOutcomeSample
     */
    suspend fun cancelTransactionOutcomeSample(client: Client, requestId: String? = null, locale: Locale? = null): Transaction? {
        val log = client.log
        // On success only the cancellation is logged; on failure only the error is logged.
        val (transaction, failure) = CancelTransaction.callCatching(client, requestId, locale)
        if (failure != null) {
            log(failure.error, "Could not process payment: %s -> %s", failure.requestId, requestId)
        } else {
            log("Processed cancellation: %s -> %s: %s", transaction?.state, transaction?.store, transaction)
        }
        return transaction
    }

    /* PROCESS TRANSACTION */

    /**
     * Processes a pending transaction for an optional [requestId].
     *
     * If no [requestId] is specified (`null`), the first pending transaction is processed. The
     * result is logged as a pending [TransactionTypes.PURCHASE], a pending
     * [TransactionTypes.REFUND], or as no pending transaction being available.
     *
     * @param client A working client instance.
     * @param requestId An identifier of a pending request, or `null` for the first pending transaction.
     * @param receipt A receipt tier (`null` if not specified).
     * @return The processed transaction, or `null` if none was processed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.processPendingTransactionSample
     */
    suspend fun processPendingTransactionSample(client: Client, requestId: String? = null, receipt: Tier? = null): Transaction? {
        val log = client.log
        return try {
            // A null requestId selects the first pending transaction. The result itself may be
            // null.
            val result = ProcessPendingTransaction.call(client.transactionManager, requestId, receipt)
            // A null result, or a type other than purchase or refund, falls to the else branch,
            // which logs the requested id or "first".
            when (result?.type) {
                TransactionTypes.PURCHASE -> log("Pending payment transaction processed: %s -> %s", result?.requestId, result)
                TransactionTypes.REFUND -> log("Pending refund transaction processed: %s -> %s", result?.requestId, result)
                else -> log("No pending transaction available: %s", requestId ?: "first")
            }

            result
        }
        // A specific exception type for when the action has failed
        catch (cause: FailureException) {
            log(cause, "Could not process pending transaction: %s -> %s", cause.failure.requestId, requestId)
            null
        }
    }

    /**
     * Processes a pending transaction for an optional [requestId], and returns the outcome
     * instead of throwing on failure.
     *
     * If no [requestId] is specified (`null`), the first pending transaction is processed.
     *
     * @param client A working client instance.
     * @param requestId An identifier of a pending request, or `null` for the first pending transaction.
     * @param receipt A receipt tier (`null` if not specified).
     * @return The processed transaction, or `null` if none was processed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.processPendingTransactionOutcomeSample
     */
    suspend fun processPendingTransactionOutcomeSample(client: Client, requestId: String? = null, receipt: Tier? = null): Transaction? {
        val log = client.log
        // Unlike the throwing variant, the type is inspected only when no failure was reported.
        val (result, failure) = ProcessPendingTransaction.callCatching(client, requestId, receipt)
        if (failure != null) {
            log(failure.error, "Could not process pending transaction: %s -> %s", failure.requestId, requestId)
        } else {
            // A null result with no failure is logged as no pending transaction being available.
            when (result?.type) {
                TransactionTypes.PURCHASE -> log("Pending payment transaction processed: %s -> %s", result?.requestId, result)
                TransactionTypes.REFUND -> log("Pending refund transaction processed: %s -> %s", result?.requestId, result)
                else -> log("No pending transaction available: %s", requestId ?: "first")
            }
        }
        return result
    }

    /* REFUND TRANSACTION */

    /**
     * Starts a refund process for a pre-known [amount], subject to an optional card [scheme].
     *
     * @param client A working client instance.
     * @param amount A pre-known amount of an intended refund.
     * @param scheme A specific card scheme (`null` for any/default scheme to apply).
     * @return The processed transaction, or `null` if the refund failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.refundTransactionSample
     */
    suspend fun refundTransactionSample(client: Client, amount: Amount?, scheme: Scheme? = null): Transaction? {
        val log = client.log
        return try {
            // The refund is processed and logged only through the thrown FailureException path, as
            // with payments.
            val transaction = RefundTransaction.call(client.transactionManager, amount, scheme)
            log("Processed refund: %s -> %s: %s", transaction.state, transaction.store, transaction)
            transaction
        }
        // A specific exception type for when the action has failed
        catch (cause: FailureException) {
            log(cause, "Could not process refund: %s", cause.failure.requestId)
            null
        }
    }

    /**
     * Processes an [amount], subject to an optional card [scheme], through a payment transaction,
     * and returns the outcome instead of throwing on failure.
     *
     * @param client A working client instance.
     * @param amount A pre-known amount.
     * @param scheme A specific card scheme (`null` for any/default scheme to apply).
     * @return The processed transaction, or `null` if processing failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.refundTransactionOutcomeSample
     */
    suspend fun refundTransactionOutcomeSample(client: Client, amount: Amount?, scheme: Scheme? = null): Transaction? {
        val log = client.log
        // The outcome is split into transaction and failure; the transaction is returned whether
        // or not a failure was logged.
        val (transaction, failure) = PaymentTransaction.callCatching(client, amount, scheme)
        if (failure != null) {
            log(failure.error, "Could not process payment: %s", failure.requestId)
        }
        return transaction
    }

    /**
     * Starts a refund process without a pre-known amount, subject to an optional card [scheme].
     *
     * @param client A working client instance.
     * @param scheme A specific card scheme (`null` for any/default scheme to apply).
     * @return The processed transaction, or `null` if the refund failed.
     * @sample io.renbeza.client.samples.ProcessTransactionCallSuspendSamples.refundTransactionLateAmountSample
     */
    suspend fun refundTransactionLateAmountSample(client: Client, scheme: Scheme? = null): Transaction? {
        val log = client.log
        return try {
            // A null amount starts the refund with no pre-known amount, so the processed amount is
            // logged from the transaction.
            val transaction = RefundTransaction.call(client.transactionManager, null, scheme)
            log("Processed refund: %s -> %s: %s -> %s", transaction.state, transaction.store, transaction.amount, transaction)
            transaction
        }
        // A specific exception type for when the action has failed
        catch (cause: FailureException) {
            log(cause, "Could not process refund: %s", cause.failure.requestId)
            null
        }
    }

}
