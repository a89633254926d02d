/*
 * Defines a payment that carries an optional POS reference number and logs the outcome with the
 * request's compatibility. On success, the reference number is read back from the transaction
 * rather than taken from the constructor value. The transaction is logged as JSON via toJson.
 * Failures are logged with a compatibility that falls back to "default".
 */
package io.renbeza.client.samples

import io.renbeza.client.toJson
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction

@Suppress("SpellCheckingInspection")
class PaymentWithPosReferenceNumber(

    /**
     * The payment amount.
     */
    override val amount: Amount,

    /**
     * The optional pos reference number.
     */
    override val posReferenceNumber: String?,

    /**
     * Default logger.
     */
    private val logger: Logger,

    ) : PaymentTransaction {

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {

        // Falls back to "default" when no compatibility is known
        val compatibility: Any = request?.options?.compatibility ?: "default"

        // Only the non-null branch names the compatibility, and both branches leave one %s for the
        // failure.
        val logMessage: String = if (request == null) {
            "Could not get request id for payment: %s"
        } else {
            "Could not process payment with $compatibility compatibility: $request -> %s"
        }

        logger.invoke(failure.asFailureException(request), logMessage, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {

        // Read from the result, so the message reflects what came back, not what was passed in. A
        // null value selects the branch without a number.
        val posReferenceNumber = result.posReferenceNumber

        // Both branches log the result serialised as JSON by toJson.
        if (posReferenceNumber == null) {
            logger.invoke("Processed payment with %s compatibility without pos reference number: %s -> %s",
                request.options?.compatibility,
                request,
                result.toJson())
        } else {
            // This template has four placeholders, because the reference number sits before the
            // JSON.
            logger.invoke("Processed payment with %s compatibility with pos reference number: %s -> %s = %s",
                request.options?.compatibility,
                request,
                posReferenceNumber,
                result.toJson())
        }

    }

}
