/*
 * Minimal cancellation callback: the caller supplies requestId, and both outcome methods only
 * write to logger, keeping no other state.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.CancelTransaction

class CancelTransactionSampleCancellation(
    override val requestId: String,
    private val logger: Logger
) : CancelTransaction {

    override fun onSuccess(request: Request, result: Transaction) {
        logger("Processed cancellation: %s -> %s: %s", request, result.store, result)
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        // Both format strings have a single %s, filled by failure; in the second, the request is
        // already part of the text through the string template.
        logger(
            failure.asFailureException(request),
            if (request == null) "Could not get request id for cancellation: %s"
            else "Could not process cancellation: $request -> %s",
            failure
        )
    }

}
