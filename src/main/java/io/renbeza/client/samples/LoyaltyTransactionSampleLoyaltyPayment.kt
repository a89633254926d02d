/*
 * Loyalty payment callback that logs each stage and, in onAmount, answers the incoming loyalty
 * token with amount.div(2) instead of the configured amount. onCardData reads the acquirer
 * terminal's loyalty policy and the request's compatibility option, then logs whether the
 * processor supports loyalty and what the log expects to happen. onSuccess and onFailure log the
 * outcome. amount, scheme and logger are set once and only read.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.domain.getProcessor
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.transaction.LoyaltyTransaction

class LoyaltyTransactionSampleLoyaltyPayment(
    override val amount: Amount,
    override val scheme: Scheme,
    private val logger: Logger
) : LoyaltyTransaction {

    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>) {
        logger(
            "Incoming loyalty token from %s processor: %s -> (%s, %s, %s, %s, %s)",
            loyaltyToken.acquirerAid?.getProcessor(),
            request,
            loyaltyToken.token,
            loyaltyToken.scheme,
            loyaltyToken.partialPan,
            loyaltyToken.aid,
            loyaltyToken.acquirerAid
        )
        // The callback receives amount.div(2) for this request, not amount itself.
        callback(request, amount.div(2))
    }

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        logger("Card data read in Renbeza app: %s -> %s", cardData.aid, cardData.acquirerAid)
        // Inside with, this is the acquirer terminal, which may be null; the safe calls make
        // supported null when either the terminal or its loyalty policy is missing.
        with(cardData.acquirerAid.acquirerTerminal) {
            val supported = this?.loyaltyPolicy?.supported
            // options or its compatibility can be null, and a null compatibility counts as not
            // FULL below.
            val compatibility = request.options?.compatibility
            if (supported == ClientCompatibility.FULL) {
                logger(
                    "Payment processor *does* support loyalty, transaction will continue with %s compatibility: %s",
                    compatibility, this
                )
            } else {
                // Only chooses logged text. Any compatibility other than FULL, including null,
                // gives "will continue"; FULL with supported null gives "may fail"; FULL with a
                // known non-FULL support gives "will fail". For example, FULL with no terminal
                // logs "Payment processor may *not* support loyalty, transaction may fail because
                // FULL compatibility is specified".
                val outcome = when {
                    compatibility != ClientCompatibility.FULL -> "will continue"
                    supported == null -> "may fail"
                    else -> "will fail"
                }
                logger(
                    "Payment processor %s *not* support loyalty, transaction %s because %s compatibility is specified: %s",
                    if (supported == null) "may" else "does", outcome, compatibility, this
                )
            }
        }
    }

    override fun onSuccess(request: Request, result: Transaction) {
        logger(
            "Processed loyalty payment with scheme: %s -> %s: %s -> %s",
            request,
            result.scheme,
            result.store,
            result
        )
        // A null loyalty token is logged as "not available".
        logger("Loyalty token: %s", result.loyaltyToken ?: "not available")
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val message =
            if (request == null) "Could not get request id for loyalty payment: %s"
            else "Could not process loyalty payment: $request -> %s"
        // When failure.failureMessage is non-null it is appended to the format, so a message
        // "timeout" gives "... -> %s - failure message: timeout"; the single %s is still filled by
        // failure.
        logger(
            failure.asFailureException(request),
            failure.failureMessage?.let { "$message - failure message: $it" } ?: message,
            failure
        )
    }

}
