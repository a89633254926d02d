/*
 * Builds a payment with an optional scheme and logs every outcome. It logs card data read during
 * processing, failures with any extra failure message, and successes described by comparing the
 * requested scheme with the scheme on the result. A null scheme and Scheme.NO_SCHEME are treated
 * as different requests, and each is then split on whether the result still carries a scheme.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.transaction.PaymentTransaction

class PaymentSample(

    override val amount: Amount,

    override val scheme: Scheme?,

    /**
     * Default logger.
     */
    private val logger: Logger,

    ) : PaymentTransaction {

    /**
     * Logs only the two application ids from the card data. The request and transaction type go
     * unused.
     */
    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        logger.invoke("Card data read in Renbeza app: %s -> %s",
            cardData.aid, cardData.acquirerAid)
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {

        val logMessage: String = if (request == null) {
            "Could not get request id for payment: %s"
        } else {
            "Could not process payment: $request -> %s"
        }

        // Appends the failure message only when it is non-null. The appended text follows the
        // template's final %s, which still takes the failure.
        val failureMessage = failure.failureMessage
        val logMessageWithFailureString = if (failureMessage != null) "$logMessage - failure message: $failureMessage" else logMessage
        logger.invoke(failure.asFailureException(request), logMessageWithFailureString, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {

        // Copied into a local so the null and equality checks below can smart-cast it.
        val scheme = scheme

        // No scheme was requested. A non-null result.scheme is then reported as the default chosen
        // for the payment; otherwise the result is logged without a scheme.
        if (scheme == null) {
            if (result.scheme != null) {
                logger.invoke("Processed payment with default scheme: %s -> %s: %s -> %s",
                    request,
                    result.store,
                    result.scheme,
                    result)
            } else {
                logger.invoke("Processed payment with no scheme (no default): %s -> %s: %s",
                    request,
                    result.store,
                    result)
            }
        } else if (scheme == Scheme.NO_SCHEME) {
            // NO_SCHEME was requested explicitly, so a scheme on the result is reported as a
            // default that overrode that choice.
            if (result.scheme != null) {
                logger.invoke("Processed payment with default scheme (ignored no scheme): %s -> %s: %s -> %s",
                    request,
                    result.store,
                    result.scheme,
                    result)
            } else {
                logger.invoke("Processed payment with no scheme: %s -> %s: %s",
                    request,
                    result.store,
                    result)
            }
        } else {
            // For any other scheme, result.scheme is printed as is, without being compared with
            // the requested one.
            logger.invoke("Processed payment with specified scheme: %s -> %s: %s -> %s",
                request,
                result.store,
                result.scheme,
                result)
        }

    }

}
