/*
 * Runs a loyalty transaction without throwing, then logs one message chosen by the failure code or
 * by whether an abort was attempted. The shared AtomicBoolean is only read here and an abort block
 * sets it, so it reflects only aborts made before the check. The transaction is returned in both
 * branches and may be null.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Logger
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.callCatching
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun abortLoyaltyTransactionOutcomeSampleJob(
    client: Client,
    amount: Amount,
    scheme: Scheme?,
    abortGranted: AtomicBoolean,
    logger: Logger,
): Transaction? {
    val (transaction, failure) = LoyaltyTransaction.callCatching(
        client,
        amount,
        scheme,
    ) { request, _, callback ->
        callback(request, amount.div(2))
    }
    if (failure != null) {
        // Codes 800 and 1100 get fixed messages. Any other code falls to else, which mentions the
        // abort only when abortGranted is true.
        val customMessage = when (failure.code) {
            800  -> "Loyalty payment aborted"
            1100 -> "Loyalty payment cancelled in Renbeza app"
            else -> if (abortGranted.get()) "Could not process loyalty payment, abort attempt unsuccessful" else "Could not process loyalty payment"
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
            true  -> "Processed loyalty payment, abort attempt unsuccessful: %s -> %s"
            false -> "Processed loyalty payment: %s -> %s"
        }
        logger(customMessage, transaction?.state, transaction)
    }
    return transaction
}
