/*
 * Loyalty payment callback that passes a nullable surcharge flag with the request and, on success,
 * logs the surcharge breakdown of the result: the amount without surcharge, the surcharge amount,
 * the surcharge in minor units and the final amount. onAmount answers the loyalty token with
 * amount.div(2). onFailure turns code 1600 into a readable reason.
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
import io.renbeza.client.domain.amountSurcharge
import io.renbeza.client.domain.amountWithoutSurcharge
import io.renbeza.client.transaction.LoyaltyTransaction

class LoyaltyTransactionWithSurchargeSampleLoyaltyPayment(
    override val amount: Amount,
    override val surcharge: Boolean?,
    private val logger: Logger,
    private val paymentName: String
) : LoyaltyTransaction {

    override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>) {
        logger(
            "Incoming loyalty token for loyalty payment %s surcharge: %s -> (%s, %s, %s, %s, %s)",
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
        // amountSurcharge and amountWithoutSurcharge come from the imported extensions on
        // Transaction. The lines below log them one by one, together with result.surcharge and
        // result.amount.
        logger(
            "Processed loyalty payment %s surcharge and %s compatibility: %s -> (%s, %s) = %s",
            paymentName, compatibility, request,
            result.amountSurcharge, result.amountWithoutSurcharge, result
        )
        logger("- Amount without surcharge:    %s", result.amountWithoutSurcharge)
        logger("- Surcharge amount:            %s", result.amountSurcharge)
        logger("- Surcharge in the minor unit: %s", result.surcharge)
        logger("- Final amount:                %s", result.amount)
        logger(
            "Loyalty token with %s compatibility: %s -> %s",
            compatibility, request,
            result.loyaltyToken ?: "not available"
        )
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        // A null request, options or compatibility logs as "default".
        val compatibility = request?.options?.compatibility ?: "default"
        logger(
            failure.asFailureException(request),
            if (request == null) "Could not get request id for loyalty payment $paymentName surcharge: %s"
            else {
                // Code 1600 logs as "failure: 1600 -> surcharge not confirmed", and other codes
                // fall back to failure.message. paymentName and compatibility are put in by
                // template, so failure fills the only %s.
                val reason = if (failure.code == 1600) "surcharge not confirmed" else failure.message
                "Could not process loyalty payment $paymentName surcharge and $compatibility compatibility, " +
                        "failure: ${failure.code} -> $reason; $request -> %s"
            },
            failure
        )
    }

}
