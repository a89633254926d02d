package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.GetTransaction

/**
 * Base of the [GetTransaction] from [GetTransactionSamples.getTransactionSample]: logs the transaction of
 * [transactionRequestId] with its receipt, if any, or the failure.
 */
internal abstract class BaseGetTransactionSample(
        transactionRequestId: String,
        private val logger: Logger) : GetTransaction {

    override val requestId: String = transactionRequestId

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val format = "Could not get transaction: $request -> %s"
        logger(failure.asFailureException(request), format, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        logger("Got transaction: %s -> %s", request, result)
        // The receipt is only there when the Renbeza app could hand it out; the token is always logged.
        logger("Receipt: %s (token: %s)", result.receipt ?: "not available", result.receiptToken)
    }

}
