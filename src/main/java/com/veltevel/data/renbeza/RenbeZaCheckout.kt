package com.veltevel.data.renbeza

import android.content.Context
import android.util.Log
import io.renbeza.client.CallerCallback
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.Failure
import io.renbeza.client.Renbeza
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionManager
import java.util.Locale
import kotlin.math.roundToLong

// The RenbeZa checkout's transactions through the io.renbeza.client SDK's public API.

private const val TAG = "RenbeZaCheckout"

/** The abort code this till gives the payment app when its checkout stops. */
private const val ABORT_CHECKOUT_STOPPED = 1

/** The SDK client of this till, made on first use. */
fun RenbeZaCheckoutController.client(context: Context): Client = Renbeza.clientOrNew {
    ClientOptions(
        context = context.applicationContext,
        integrator = Integrator(
            id = context.packageName,
            merchant = context.packageName,
            secret = charArrayOf(),
            environment = IntegratorEnvironment.KotlinEnvironment("kotlin-${KotlinVersion.CURRENT}", context.packageName),
        ),
    )
}

/** A card sale of [amountPounds] at the payment app; the result or the failure text comes back on the SDK's handler. */
fun RenbeZaCheckoutController.runSale(
    context: Context,
    amountPounds: Double,
    onResult: (RenbeZaTransactionResult) -> Unit,
    onFailure: (String) -> Unit,
): Request? = start(context, amountPounds, onResult, onFailure) { manager, amount, callback ->
    PaymentTransaction.call(manager, amount, callback)
}

/** A card refund of [amountPounds] at the payment app. */
fun RenbeZaCheckoutController.runRefund(
    context: Context,
    amountPounds: Double,
    onResult: (RenbeZaTransactionResult) -> Unit,
    onFailure: (String) -> Unit,
): Request? = start(context, amountPounds, onResult, onFailure) { manager, amount, callback ->
    RefundTransaction.call(manager, amount, callback)
}

/** Cancels the transaction of [requestId] (the last one when null) at the payment app. */
fun RenbeZaCheckoutController.cancel(
    context: Context,
    requestId: String?,
    onResult: (RenbeZaTransactionResult) -> Unit,
    onFailure: (String) -> Unit,
): Request? = track(CancelTransaction.call(client(context).transactionManager, requestId, callbackOf(onResult, onFailure)))

private fun RenbeZaCheckoutController.start(
    context: Context,
    amountPounds: Double,
    onResult: (RenbeZaTransactionResult) -> Unit,
    onFailure: (String) -> Unit,
    call: (TransactionManager, Amount, CallerCallback<Transaction>) -> Request?,
): Request? {
    val amountMinor = (amountPounds * 100.0).roundToLong()
    if (amountMinor <= 0L) {
        onFailure("Amount must be greater than zero")
        return null
    }
    return track(call(client(context).transactionManager, Amount(amountMinor, Locale.UK), callbackOf(onResult, onFailure)))
}

private fun RenbeZaCheckoutController.track(request: Request?): Request? {
    abortActive = request?.let { { it.abort(ABORT_CHECKOUT_STOPPED, "till checkout stopped"); Unit } }
    return request
}

private fun RenbeZaCheckoutController.callbackOf(
    onResult: (RenbeZaTransactionResult) -> Unit,
    onFailure: (String) -> Unit,
) = CallerCallback<Transaction> { result: Transaction?, failure: Failure? ->
    abortActive = null
    if (failure != null || result == null) {
        Log.w(TAG, "RenbeZa transaction failed: $failure")
        onFailure(failure?.failureMessage ?: failure?.message ?: failure?.toString() ?: "No result from the RenbeZa app")
    } else {
        onResult(resultOf(result))
    }
}

/** What the app keeps of a RenbeZa transaction. */
fun RenbeZaCheckoutController.resultOf(transaction: Transaction): RenbeZaTransactionResult = RenbeZaTransactionResult(
    requestId = transaction.requestId,
    transactionId = transaction.receiptToken?.token,
    auditNumber = transaction.auditNumber,
    cardScheme = transaction.scheme?.name,
    cardName = transaction.aid.name,
    cardPan = transaction.partialPan,
    terminalId = transaction.terminalId,
    batchNumber = transaction.batchNumber,
    aid = transaction.aid.aid,
    approved = transaction.state == TransactionStates.COMPLETED,
)
