/*
 * Runs a loyalty transaction through the client's transaction manager, and failures surface as
 * FailureException rather than as a result pair. On success it logs the state and the transaction,
 * then returns it. On failure it logs the exception with the failure details and returns null, so
 * a null return means the call threw.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.FailureException
import io.renbeza.client.Logger
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.call
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun abortLoyaltyTransactionSampleJob(
    client: Client,
    amount: Amount,
    scheme: Scheme?,
    abortGranted: AtomicBoolean,
    logger: Logger,
): Transaction? {
    return try {
        LoyaltyTransaction.call(
            client.transactionManager,
            amount,
            scheme,
        ) { request, _, callback ->
            callback(request, amount.div(2))
        }.also {
            // abortGranted is read after the call returns. True here means an abort was attempted
            // but the transaction still completed.
            val customMessage = when (abortGranted.get()) {
                true  -> "Processed loyalty payment, abort attempt unsuccessful: %s -> %s"
                false -> "Processed loyalty payment: %s -> %s"
            }
            logger(customMessage, it.state, it)
        }
    } catch (e: FailureException) {
        val customMessage = when (e.failure.code) {
            800  -> "Loyalty payment aborted"
            1100 -> "Loyalty payment cancelled in Renbeza app"
            else -> if (abortGranted.get()) "Could not process loyalty payment, abort attempt unsuccessful" else "Could not process loyalty payment"
        }
        logger(
            e,
            "%s: %s -> %d/%d - %s: %s",
            customMessage,
            e.failure.requestId,
            e.failure.code,
            e.failure.detailedCode,
            e.failure.message,
            e.failure.get(Transaction::class.java) ?: "no transaction"
        )
        null
    }
}
