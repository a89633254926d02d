/*
 * Defines a payment built from just an amount and a logger, whose callbacks log the outcome:
 * failures with the request when there is one, and successes with the resulting transaction's
 * application id.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction

class PaymentWithCardSelection(

    /**
     * The payment amount.
     */
    override val amount: Amount,

    /**
     * Default logger.
     */
    private val logger: Logger,

    ) : PaymentTransaction {

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {

        val logMessage: String = if (request == null) {
            "Could not get request id for payment: %s"
        } else {
            "Could not process payment: $request -> %s"
        }

        logger.invoke(failure.asFailureException(request), logMessage, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {

        // Fills the three placeholders with the request, result.aid and the full result, in that
        // order.
        logger.invoke("Processed payment: %s -> %s: %s",
            request,
            result.aid,
            result)

    }

}
