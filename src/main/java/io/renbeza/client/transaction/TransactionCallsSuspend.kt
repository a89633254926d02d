package io.renbeza.client.transaction

import io.renbeza.client.AbortException
import io.renbeza.client.CallerCallback
import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.Outcome
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.Tier
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Suspending forms of the Caller.call functions: `call` returns the result or throws the failure as a
// FailureException, `callCatching` returns both as an [Outcome]. Cancelling the calling coroutine aborts the request,
// see [abortOnCancel] (Job.abort passes its own code and reason).

/**
 * Starts a call of the callback API with the callback handed to [start] and suspends until the callback answers:
 * returns the result, or throws the failure as a FailureException. With [onRequest], [start] must create the request
 * without processing it: [onRequest] gets the created request and processes it.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun <T> awaitCall(onRequest: ((Request) -> Unit)? = null, start: (CallerCallback<T>) -> Any?): T =
    suspendCancellableCoroutine { continuation ->
        val answer = CallerCallback<T> { result, failure ->
            // only the first answer of a still waiting caller counts
            if (continuation.isActive) {
                if (failure != null) continuation.resumeWithException(failure.asFailureException()) else continuation.resume(result as T)
            }
        }
        val callback = if (onRequest == null) answer else object : CallerCallback<T> by answer, RequestHandlerOnRequest {
            override fun onRequest(request: Request) = onRequest(request)
        }
        (start(callback) as? Request)?.let { request ->
            continuation.invokeOnCancellation { cause -> request.abortOnCancel(cause) }
        }
    }

/**
 * Aborts this request for the [cause] that cancelled its caller: an [AbortException] gives its code, reason and
 * onAbort, no cause gives -3, any other cause -2 with its message.
 */
internal fun Request.abortOnCancel(cause: Throwable?): Boolean = when (cause) {
    is AbortException -> abort(cause.detailedCode, cause.reason, cause.onAbort)
    null -> abort(-3, "pos app cancelled")
    else -> abort(-2, cause.message)
}

/** Hands the options of [request] to [onTransactionRequestOptions], then processes the request. */
private fun applyOptions(onTransactionRequestOptions: RequestHandlerOnTransactionRequestOptions, request: Request) {
    request.options?.let { onTransactionRequestOptions.onRequestOptions(request, it) }
    request.process()
}

private fun optionsOnRequest(onTransactionRequestOptions: RequestHandlerOnTransactionRequestOptions?): ((Request) -> Unit)? =
    onTransactionRequestOptions?.let { options -> { request: Request -> applyOptions(options, request) } }

// -- PaymentTransaction ----------------------------------------------------------------------------------------------

/** Charges [amount] (`null` for a late amount) and returns the transaction. */
suspend fun PaymentTransaction.Caller.call(
    manager: TransactionManager,
    amount: Amount?,
    scheme: Scheme? = null,
    onTransactionRequestOptions: RequestHandlerOnTransactionRequestOptions? = null,
    requestCode: Long? = null,
): Transaction = awaitCall(optionsOnRequest(onTransactionRequestOptions)) { callback ->
    call(manager, amount, scheme, null, onTransactionRequestOptions == null, requestCode, callback)
}

/** Same as [call] on the client's transaction manager, with the result or failure as an [Outcome]. */
suspend fun PaymentTransaction.Caller.callCatching(
    client: Client,
    amount: Amount?,
    scheme: Scheme? = null,
    onTransactionRequestOptions: RequestHandlerOnTransactionRequestOptions? = null,
    requestCode: Long? = null,
): Outcome<Transaction> = io.renbeza.client.callCatching {
    PaymentTransaction.call(client.transactionManager, amount, scheme, onTransactionRequestOptions, requestCode)
}

// -- LoyaltyTransaction ----------------------------------------------------------------------------------------------

/** Reads the loyalty token, charges the amount [onAmount] answers for it (by default [amount]) and returns the transaction. */
suspend fun LoyaltyTransaction.Caller.call(
    manager: TransactionManager,
    amount: Amount,
    scheme: Scheme? = null,
    onTransactionRequestOptions: RequestHandlerOnTransactionRequestOptions? = null,
    requestCode: Long? = null,
    onAmount: LoyaltyTransactionOnAmount = LoyaltyTransactionOnAmount { request, _, callback -> callback(request, amount) },
): Transaction = awaitCall(optionsOnRequest(onTransactionRequestOptions)) { callback ->
    call(manager, amount, scheme, null, onAmount, onTransactionRequestOptions == null, requestCode, callback)
}

/** Same as [call] on the client's transaction manager, with the result or failure as an [Outcome]. */
suspend fun LoyaltyTransaction.Caller.callCatching(
    client: Client,
    amount: Amount,
    scheme: Scheme? = null,
    onTransactionRequestOptions: RequestHandlerOnTransactionRequestOptions? = null,
    requestCode: Long? = null,
    onAmount: LoyaltyTransactionOnAmount = LoyaltyTransactionOnAmount { request, _, callback -> callback(request, amount) },
): Outcome<Transaction> = io.renbeza.client.callCatching {
    LoyaltyTransaction.call(client.transactionManager, amount, scheme, onTransactionRequestOptions, requestCode, onAmount)
}

// -- RefundTransaction -----------------------------------------------------------------------------------------------

/** Refunds [amount] (`null` for a late amount) and returns the transaction. */
suspend fun RefundTransaction.Caller.call(
    manager: TransactionManager,
    amount: Amount?,
    scheme: Scheme? = null,
    requestCode: Long? = null,
): Transaction = awaitCall { callback ->
    call(manager, amount, scheme, null, true, requestCode, callback)
}

// -- CancelTransaction -----------------------------------------------------------------------------------------------

/** Cancels the transaction of [requestId] (the last one when `null`) and returns the cancelled transaction. */
suspend fun CancelTransaction.Caller.call(
    manager: TransactionManager,
    requestId: String? = null,
    locale: Locale? = null,
    requestCode: Long? = null,
): Transaction = awaitCall { callback ->
    call(manager, requestId, locale, true, requestCode, callback)
}

/** Same as [call] on the client's transaction manager, with the result or failure as an [Outcome]. */
suspend fun CancelTransaction.Caller.callCatching(
    client: Client,
    requestId: String? = null,
    locale: Locale? = null,
    requestCode: Long? = null,
): Outcome<Transaction> = io.renbeza.client.callCatching {
    CancelTransaction.call(client.transactionManager, requestId, locale, requestCode)
}

// -- ProcessPendingTransaction ---------------------------------------------------------------------------------------

/**
 * Processes the pending transaction of [requestId] (the first one when `null`), with its receipt from [receipt] when
 * given, and returns it, or `null` when none is pending.
 */
suspend fun ProcessPendingTransaction.Caller.call(
    manager: TransactionManager,
    requestId: String? = null,
    receipt: Tier? = null,
    requestCode: Long? = null,
): Transaction? = awaitCall<Transaction>(receipt?.let { tier ->
    { request: Request ->
        (request.options as? TransactionRequestOptions)?.receipt = tier
        request.process()
    }
}) { callback ->
    call(manager, requestId, receipt == null, requestCode, callback)
}

/** Same as [call] on the client's transaction manager, with the result or failure as an [Outcome]. */
suspend fun ProcessPendingTransaction.Caller.callCatching(
    client: Client,
    requestId: String? = null,
    receipt: Tier? = null,
    requestCode: Long? = null,
): Outcome<Transaction?> = io.renbeza.client.callCatching {
    ProcessPendingTransaction.call(client.transactionManager, requestId, receipt, requestCode)
}

// -- GetBatches ------------------------------------------------------------------------------------------------------

/** Returns the batches. */
suspend fun GetBatches.Caller.call(manager: TransactionManager, requestCode: Long? = null): List<Batch> =
    awaitCall { callback -> call(manager, requestCode, callback) }

/** Same as [call] on the client's transaction manager, with the result or failure as an [Outcome]. */
suspend fun GetBatches.Caller.callCatching(client: Client, requestCode: Long? = null): Outcome<List<Batch>> =
    io.renbeza.client.callCatching { GetBatches.call(client.transactionManager, requestCode) }

// -- GetTransactions -------------------------------------------------------------------------------------------------

/** Returns the transactions of batch [batchNumber] (the current one when `null`), kept at [origin], made by [entity]. */
suspend fun GetTransactions.Caller.call(
    manager: TransactionManager,
    batchNumber: String? = null,
    origin: Tier? = null,
    entity: Entity? = null,
    requestCode: Long? = null,
): List<Transaction> = awaitCall { callback ->
    call(manager, batchNumber, origin, entity, requestCode, callback)
}

/** Same as [call] on the client's transaction manager, with the result or failure as an [Outcome]. */
suspend fun GetTransactions.Caller.callCatching(
    client: Client,
    batchNumber: String? = null,
    origin: Tier? = null,
    entity: Entity? = null,
    requestCode: Long? = null,
): Outcome<List<Transaction>> = io.renbeza.client.callCatching {
    GetTransactions.call(client.transactionManager, batchNumber, origin, entity, requestCode)
}

// -- GetTransaction --------------------------------------------------------------------------------------------------

/** Returns the transaction of [requestId], its receipt in [locale] (the default when `null`), or `null`. */
suspend fun GetTransaction.Caller.call(
    manager: TransactionManager,
    requestId: String,
    locale: Locale? = null,
    requestCode: Long? = null,
): Transaction? = awaitCall<Transaction> { callback ->
    call(manager, requestId, locale, requestCode, callback)
}

/** Same as [call] on the client's transaction manager, with the result or failure as an [Outcome]. */
suspend fun GetTransaction.Caller.callCatching(
    client: Client,
    requestId: String,
    locale: Locale? = null,
    requestCode: Long? = null,
): Outcome<Transaction?> = io.renbeza.client.callCatching {
    GetTransaction.call(client.transactionManager, requestId, locale, requestCode)
}

// -- GetReceipt ------------------------------------------------------------------------------------------------------

/** Returns the receipt of the transaction of [requestId] in [locale] (the default when `null`), or `null`. */
suspend fun GetReceipt.Caller.call(
    manager: TransactionManager,
    requestId: String?,
    locale: Locale? = null,
    requestCode: Long? = null,
): Receipt? = awaitCall<Receipt> { callback ->
    call(manager, requestId, locale, requestCode, callback)
}

/** Same as [call] on the client's transaction manager, with the result or failure as an [Outcome]. */
suspend fun GetReceipt.Caller.callCatching(
    client: Client,
    requestId: String?,
    locale: Locale? = null,
    requestCode: Long? = null,
): Outcome<Receipt?> = io.renbeza.client.callCatching {
    GetReceipt.call(client.transactionManager, requestId, locale, requestCode)
}
