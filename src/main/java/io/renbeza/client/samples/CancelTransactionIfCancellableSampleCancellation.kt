/*
 * Cancellation callback for a caller-given requestId that keeps the Transaction it is cancelling:
 * onSuccess logs the request with the result, and onFailure logs the failure as an exception plus
 * that stored transaction, so a failed cancellation still names its target.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.CancelTransaction

class CancelTransactionIfCancellableSampleCancellation(
    override val requestId: String,
    private val logger: Logger,
    private val transaction: Transaction
) : CancelTransaction {

    override fun onSuccess(request: Request, result: Transaction) {
        logger("Processed cancellation: %s -> %s", request, result)
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        // The request is put into the format string by template, so the two %s placeholders take
        // failure and then transaction, in that order.
        logger(
            failure.asFailureException(request),
            if (request == null) "Could not get request id for cancellation: %s -> %s"
            else "Could not process cancellation: $request -> %s: %s",
            failure, transaction
        )
    }

}
