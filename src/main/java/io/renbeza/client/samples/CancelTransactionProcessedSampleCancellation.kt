/*
 * Cancellation callback built from a Processed value: its requestId comes from that value, and the
 * same value is logged again on success and on failure so each outcome can be matched to what was
 * processed.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Processed
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.CancelTransaction

class CancelTransactionProcessedSampleCancellation(
    private val processed: Processed,
    private val logger: Logger
) : CancelTransaction {

    /**
     * Read from processed once, when the object is built; no request id is passed in separately.
     */
    override val requestId = processed.requestId

    override fun onSuccess(request: Request, result: Transaction) {
        // Four placeholders, filled in order by request, the store of the result, the result
        // itself, then processed.
        logger("Processed cancellation: %s -> %s: %s -> %s", request, result.store, result, processed)
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        logger(
            failure.asFailureException(request),
            if (request == null) "Could not get request id for cancellation: %s -> %s"
            else "Could not process cancellation: $request -> %s: %s",
            failure, processed
        )
    }

}
