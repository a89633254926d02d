/*
 * Runs a payment with an optional surcharge flag and logs how the final amount splits into base
 * and surcharge. onFailure gives code 1600 a fixed description and uses failure.message for any
 * other code. onSuccess reads amountWithoutSurcharge and amountSurcharge once and logs them in a
 * summary. It then logs them again line by line, next to result.surcharge and result.amount.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountSurcharge
import io.renbeza.client.domain.amountWithoutSurcharge
import io.renbeza.client.transaction.PaymentTransaction

class PaymentWithSurcharge(

    /**
     * The payment amount.
     */
    override val amount: Amount,

    /**
     * The surcharge flag.
     */
    override val surcharge: Boolean?,

    /**
     * Default logger.
     */
    private val logger: Logger,

    /**
     * Label to identify sample in text output.
     */
    private val label: String,

    ) : PaymentTransaction {

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {

        // Falls back to "default" when no compatibility is known
        val compatibility: Any = request?.options?.compatibility ?: "default"

        val logMessage: String = if (request == null) {
            "Could not get request id for payment $label surcharge %s: %s"
        } else {
            // Example: failure code 1600 puts "surcharge not confirmed" into the message, while
            // any other code uses failure.message.
            val failureMessage: String? = when (failure.code) {
                1600 -> "surcharge not confirmed"
                else -> failure.message
            }
            "Could not process payment $label surcharge and $compatibility compatibility, failure: ${failure.code} -> $failureMessage; $request -> %s"
        }

        logger.invoke(failure.asFailureException(request), logMessage, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {

        // Read once into locals so the summary and the detail lines print the same values.
        val amountWithoutSurcharge = result.amountWithoutSurcharge
        val amountSurcharge = result.amountSurcharge

        logger.invoke("Processed payment %s surcharge and %s compatibility: %s -> (%s, %s) = %s",
            label,
            request.options?.compatibility,
            request,
            amountSurcharge,
            amountWithoutSurcharge,
            result)

        logger.invoke("- Amount without surcharge:    %s", amountWithoutSurcharge)
        logger.invoke("- Surcharge amount:            %s", amountSurcharge)
        // result.surcharge is logged separately from amountSurcharge, labelled as the surcharge in
        // the minor unit.
        logger.invoke("- Surcharge in the minor unit: %s", result.surcharge)
        logger.invoke("- Final amount:                %s", result.amount)

    }

}
