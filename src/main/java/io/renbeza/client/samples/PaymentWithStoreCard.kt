/*
 * Runs a payment that also asks for the card to be stored, exposing the storeCard configuration as
 * an override, and logs the outcome. Failures are described with a message chosen from the failure
 * code. Successes show the card token and whether the card was stored. The token is destructured
 * into token and provider through the imported component1 and component2 extensions, and the label
 * appears only in log text.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.StoreCard

class PaymentWithStoreCard(

    /**
     * The payment amount.
     */
    override val amount: Amount,

    /**
     * The store card configuration.
     */
    override val storeCard: StoreCard,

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
            "Could not get request id for payment %s store card: %s"
        } else {
            // Maps known failure codes to fixed descriptions. Any other code, for example 999,
            // falls back to failure.message, which prints as null if it is null.
            val failureMessage: String? = when (val code = failure.code) {
                1550 -> "payment service provider failed to store the card"
                1500 -> "card not supported by payment service provider"
                1510 -> "store card manually cancelled by end-user"
                300 -> "missing privilege(s)"
                else -> failure.message
            }
            "Could not process payment %s store card with $compatibility compatibility, failure: ${failure.code} -> $failureMessage; $request -> %s"
        }

        // Both templates have two %s placeholders, filled here by the label and then the failure.
        logger.invoke(failure.asFailureException(request), logMessage, label, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {

        // The token is nullable. The summary line prints it either way, but the detail lines below
        // appear only when it is present.
        val cardToken = result.cardToken

        logger.invoke("Processed payment %s store card with %s compatibility: %s -> (%s, %s) = %s",
            label,
            request.options?.compatibility,
            request,
            cardToken,
            result.cardStored,
            result)

        cardToken?.also { (token, provider) ->

            logger.invoke("Card token: %s", token)
            logger.invoke("Provider:   %s", provider)

        }

    }

}
