/*
 * Loyalty payment callback that passes storeCard with the request, tags its logs with paymentName,
 * and on success reports the card token and its provider. onAmount answers with amount.div(2).
 * onFailure maps the known store-card failure codes to readable reasons before logging.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.StoreCard

class LoyaltyTransactionWithStoreCardSampleLoyaltyPayment(
    override val amount: Amount,
    override val storeCard: StoreCard,
    private val logger: Logger,
    private val paymentName: String
) : LoyaltyTransaction {

    override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>) {
        logger(
            "Incoming loyalty token for loyalty payment %s store card: %s -> (%s, %s, %s, %s, %s)",
            paymentName,
            request,
            loyaltyToken.token,
            loyaltyToken.scheme,
            loyaltyToken.partialPan,
            loyaltyToken.aid,
            loyaltyToken.acquirerAid
        )
        // The callback receives amount.div(2) for this token.
        callback(request, amount.div(2))
    }

    override fun onSuccess(request: Request, result: Transaction) {
        val compatibility = request.options?.compatibility
        // apply runs on cardToken even when it is null, so the summary line is always logged. The
        // ?.let after it runs only for a non-null token, which is split into token and provider by
        // the imported component1 and component2.
        result.cardToken
            .apply {
                logger(
                    "Processed loyalty payment %s store card with %s compatibility: %s -> (%s, %s) = %s",
                    paymentName, compatibility, request,
                    result.cardToken, result.cardStored, result
                )
            }
            ?.let { (token, provider) ->
                logger("Card token: %s", token)
                logger("Provider:   %s", provider)
            }
        logger(
            "Loyalty token with %s compatibility: %s -> %s",
            compatibility, request,
            result.loyaltyToken ?: "not available"
        )
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        // Falls back to "default" when request, options or compatibility is null.
        val compatibility = request?.options?.compatibility ?: "default"
        logger(
            failure.asFailureException(request),
            if (request == null) "Could not get request id for loyalty payment %s store card: %s"
            else {
                val reason =
                    when (failure.code) {
                        300 -> "missing privilege(s)"
                        1500 -> "card not supported by payment service provider"
                        1510 -> "store card manually cancelled by end-user"
                        1550 -> "payment service provider failed to store the card"
                        else -> failure.message
                    }
                "Could not process loyalty payment %s store card with $compatibility compatibility, " +
                        "failure: ${failure.code} -> $reason; $request -> %s"
            },
            paymentName, failure
        )
    }

}
