/*
 * Loyalty payment callback that reads TransactionRequestOptions from the request in onAmount and
 * onCardData, logging the applicationIds beside the token and card data and taking compatibility
 * from those options. onAmount answers with amount.div(2). onCardData logs whether the processor's
 * loyalty policy supports the flow. onSuccess logs by aid, and onFailure logs the failure as an
 * exception.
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
import io.renbeza.client.transaction.TransactionRequestOptions

class LoyaltyTransactionWithApplicationIdsAndCardSelectionSampleLoyaltyPayment(
    override val amount: Amount,
    override val scheme: Scheme,
    private val logger: Logger
) : LoyaltyTransaction {

    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>) {
        // The !! makes onAmount throw NullPointerException before it logs or calls callback if the
        // request has no options, so every request handled here needs options set.
        val options: TransactionRequestOptions = request.options()!!
        logger(
            "Incoming loyalty token from %s processor: %s -> (%s, %s, %s, %s, %s) -> %s",
            loyaltyToken.acquirerAid?.getProcessor(),
            request,
            loyaltyToken.token,
            loyaltyToken.scheme,
            loyaltyToken.partialPan,
            loyaltyToken.aid,
            loyaltyToken.acquirerAid,
            options.applicationIds
        )
        // The callback receives amount.div(2), not amount.
        callback(request, amount.div(2))
    }

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        // The same non-null assertion as in onAmount; compatibility is then read straight from
        // these options, with no safe call on options.
        val options: TransactionRequestOptions = request.options()!!
        logger("Card data read in Renbeza app: %s -> %s: %s", cardData.aid, cardData.acquirerAid, options.applicationIds)
        with(cardData.acquirerAid.acquirerTerminal) {
            // supported is null when the acquirer terminal or its loyalty policy is absent.
            val supported = this?.loyaltyPolicy?.supported
            val compatibility = options.compatibility
            if (supported == ClientCompatibility.FULL) {
                logger(
                    "Payment processor *does* support loyalty, transaction will continue with %s compatibility: %s",
                    compatibility, this
                )
            } else {
                // Any non-FULL compatibility, including null, logs "will continue"; with FULL,
                // unknown support logs "may fail" and known non-FULL support logs "will fail".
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
        logger("Processed loyalty payment with aid: %s -> %s: %s -> %s", request, result.aid, result.store, result)
        // result.aid ties the token line to the application that ran; a null token logs as "not
        // available".
        logger("Loyalty token for %s: %s", result.aid, result.loyaltyToken ?: "not available")
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        logger(
            failure.asFailureException(request),
            if (request == null) "Could not get request id for loyalty payment: %s"
            else "Could not process loyalty payment: $request -> %s",
            failure
        )
    }

}
