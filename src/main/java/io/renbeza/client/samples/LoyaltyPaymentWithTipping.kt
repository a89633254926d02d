/*
 * Acts as a loyalty transaction that logs each callback it receives. onAmount reports the incoming
 * loyalty token and answers with an amount derived from the configured one. onFailure logs the
 * failure along with the request's compatibility. onSuccess logs the tip breakdown and any loyalty
 * token found on the result. Every property is a val set at construction, so the callbacks share
 * no changing state, and the label appears only in log text.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Tipping
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountAdded
import io.renbeza.client.domain.amountSubtotal
import io.renbeza.client.domain.amountTip
import io.renbeza.client.domain.amountWithoutTip
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.transaction.LoyaltyTransaction

/**
 * Loyalty payment with tipping sample.
 */
class LoyaltyPaymentWithTipping(

    /**
     * The payment amount.
     */
    override val amount: Amount,

    /**
     * The tipping configuration.
     */
    override val tipping: Tipping,

    /**
     * Default logger.
     */
    private val logger: Logger,

    /**
     * Label to identify sample in text output.
     */
    private val label: String,

    ) : LoyaltyTransaction {

    /**
     * Logs the loyalty token's fields, then must answer through callback with the amount to
     * charge. Here that amount is amount.div(2) rather than the configured amount itself.
     */
    override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>) {

        // Logging values for reference
        logger.invoke("Incoming loyalty token for loyalty payment %s tipping: %s -> (%s, %s, %s, %s, %s)",
            label,
            request,
            loyaltyToken.token,
            loyaltyToken.scheme,
            loyaltyToken.partialPan,
            loyaltyToken.aid,
            loyaltyToken.acquirerAid)

        // Using a field that is provided as a convenience, in this case the payment amount
        callback.invoke(request, amount.div(2))

    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {

        // Falls back to "default" when no compatibility is known
        val compatibility: Any = request?.options?.compatibility ?: "default"

        // With no request, the template keeps one %s for the failure. Otherwise the label,
        // compatibility, code and message are interpolated now, which still leaves a single %s for
        // the failure argument below.
        val logMessage: String = if (request == null) {
            "Could not get request id for loyalty payment %s tipping: %s"
        } else {
            "Could not process loyalty payment $label tipping and $compatibility compatibility, failure: ${failure.code} -> ${failure.message}; $request -> %s"
        }

        // The exception built from the failure and request goes first, then the template, then the
        // failure that fills the template's remaining %s.
        logger.invoke(failure.asFailureException(request), logMessage, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {

        // Prints the tip and non-tip amounts beside the full result. Compatibility prints as null
        // when the request has no options.
        logger.invoke("Processed loyalty payment %s tipping and %s compatibility: %s -> (%s, %s) = %s",
            label,
            request.options?.compatibility,
            request,
            result.amountTip,
            result.amountWithoutTip,
            result)

        // Logging available values if the configured tipping options allows it
        result.tip?.also { (tip, employeeId) ->
            logger.invoke("- Tip:                %s", tip)
            logger.invoke("- Employee:           %s", employeeId)
        }
        // These breakdown lines are logged whether or not result.tip was present, because each
        // value is read straight from the result.
        logger.invoke("- Amount tip:         %s", result.amountTip)
        logger.invoke("- Amount without tip: %s", result.amountWithoutTip)
        logger.invoke("- Amount added:       %s", result.amountAdded)
        logger.invoke("- Amount subtotal:    %s", result.amountSubtotal)
        logger.invoke("- Amount final:       %s", result.amount)

        // The token is optional on the result. When it is absent, the log shows "not available"
        // instead of null.
        val loyaltyToken: LoyaltyToken? = result.loyaltyToken

        logger.invoke("Loyalty token with %s compatibility: %s -> %s",
            request.options?.compatibility,
            request,
            loyaltyToken ?: "not available")

    }

}
