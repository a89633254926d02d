/*
 * Aborts a pending loyalty transaction when invoked as a no-argument function. It calls abort on
 * the Deferred, stores the returned flag in the shared AtomicBoolean, and logs whether the attempt
 * was made. Each request's grant result comes back through the callback, and logAbortResult logs
 * it.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Request
import io.renbeza.client.abort
import io.renbeza.client.domain.Transaction
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred

internal class AbortLoyaltyTransactionAbortBlock(
    private val deferred: Deferred<Transaction>,
    private val abortGranted: AtomicBoolean,
    private val logger: Logger,
) : () -> Unit {

    override fun invoke() {
        val aborted = deferred.abort(42, "POS app abort") { request, granted, failure ->
            logAbortResult(logger, request, granted, failure)
        }
        // The flag is set before logging so that a job reading the same AtomicBoolean can word its
        // result message.
        abortGranted.set(aborted)
        if (aborted) {
            logger("Loyalty payment abort attempted: %s", deferred)
        } else {
            logger("Cannot abort loyalty payment: %s", deferred)
        }
    }

    private fun logAbortResult(logger: Logger, request: Request, granted: Boolean, failure: Failure?) {
        if (granted) {
            logger("Abort granted for request for loyalty payment: %s -> %s", request, failure)
        } else {
            logger("Abort not granted for request for loyalty payment: %s", request)
        }
    }
}
