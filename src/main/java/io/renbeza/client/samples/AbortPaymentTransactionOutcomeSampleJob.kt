/*
 * Runs a payment transaction with callCatching, which yields a transaction and failure pair
 * instead of throwing. It then logs one message chosen by the failure code or by the shared abort
 * flag. The flag is only read here, so it reflects aborts set before the check. The transaction is
 * returned in both branches and may be null.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Logger
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.callCatching
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun abortPaymentTransactionOutcomeSampleJob(
    client: Client,
    amount: Amount,
    abortGranted: AtomicBoolean,
    logger: Logger,
): Transaction? {
    val (transaction, failure) = PaymentTransaction.callCatching(client, amount)
    if (failure != null) {
        val customMessage = when (failure.code) {
            800  -> "Payment aborted"
            1100 -> "Payment cancelled in Renbeza app"
            else -> if (abortGranted.get()) "Could not process payment, abort attempt unsuccessful" else "Could not process payment"
        }
        logger(
            failure.error,
            "%s: %s -> %d/%d - %s: %s",
            customMessage,
            failure.requestId,
            failure.code,
            failure.detailedCode,
            failure.message,
            transaction ?: "no transaction"
        )
    } else {
        val customMessage = when (abortGranted.get()) {
            true  -> "Processed payment, abort attempt unsuccessful: %s -> %s"
            false -> "Processed payment: %s -> %s"
        }
        logger(customMessage, transaction?.state, transaction)
    }
    return transaction
}
