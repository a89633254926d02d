/*
 * Logs a payment's outcome together with its receipt when one is available. On success the receipt
 * comes directly from the transaction. On failure it comes from a Transaction obtained through
 * failure.get, so a failed payment can still show a receipt. Both paths log the receipt's request
 * id and locale, followed by its formatted text.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction

/**
 * Payment with localized receipt sample.
 */
class PaymentWithReceipt(

    override val amount: Amount,

    override val scheme: Scheme,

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

        // failure.get may return null, in which case only the failure line above is logged.
        val receipt: Receipt? = failure.get(Transaction::class.java)?.receipt

        receipt?.also { printableReceipt ->
            logger.invoke("Receipt locale: %s -> %s",
                printableReceipt.requestId,
                printableReceipt.locale)
            // The formatted receipt is passed as the log message itself, with no arguments.
            logger.invoke(printableReceipt.format())
        }

    }

    override fun onSuccess(request: Request, result: Transaction) {

        logger.invoke("Processed payment with localised receipt: %s -> %s: %s",
            request,
            result.store,
            result)

        // A null receipt leaves only the summary line above.
        val receipt: Receipt? = result.receipt

        receipt?.also { printableReceipt ->
            logger.invoke("Receipt locale: %s -> %s",
                printableReceipt.requestId,
                printableReceipt.locale)
            logger.invoke(printableReceipt.format())
        }

    }

}
