/*
 * Loyalty payment callback that sends a posReferenceNumber with the request and, on success, logs
 * whether the transaction came back with one, serializing the result with toJson. onAmount answers
 * the token with amount.div(2). Every outcome log includes the request's compatibility option.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.toJson
import io.renbeza.client.transaction.LoyaltyTransaction

class LoyaltyTransactionWithPosReferenceNumberSampleLoyaltyPayment(
    override val amount: Amount,
    override val scheme: Scheme,
    override val posReferenceNumber: String,
    private val logger: Logger
) : LoyaltyTransaction {

    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>) {
        logger(
            "Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)",
            request,
            loyaltyToken.token,
            loyaltyToken.scheme,
            loyaltyToken.partialPan,
            loyaltyToken.aid,
            loyaltyToken.acquirerAid
        )
        // amount.div(2) is the answer sent back for this token.
        callback(request, amount.div(2))
    }

    override fun onSuccess(request: Request, result: Transaction) {
        // also returns the non-null number, so the elvis branch logs the "without pos reference
        // number" line only when result.posReferenceNumber is null.
        result.posReferenceNumber?.also { posReferenceNumber ->
            logger(
                "Processed loyalty payment with %s compatibility with pos reference number: %s -> %s = %s",
                request.options?.compatibility, request, posReferenceNumber, result.toJson()
            )
        } ?: logger(
            "Processed loyalty payment with %s compatibility without pos reference number: %s -> %s",
            request.options?.compatibility, request, result.toJson()
        )
        logger(
            "Loyalty token with %s compatibility: %s -> %s",
            request.options?.compatibility, request, result.loyaltyToken ?: "not available"
        )
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        // A null request, options or compatibility logs as "default"; the value is put in by
        // template, leaving one %s for failure.
        val compatibility = request?.options?.compatibility ?: "default"
        logger(
            failure.asFailureException(request),
            if (request == null) "Could not get request id for loyalty payment: %s"
            else "Could not process loyalty payment with $compatibility compatibility: $request -> %s",
            failure
        )
    }

}
