/*
 * Represents a payment whose amount is not known at construction. amount is a lateinit var that
 * must be assigned before anything reads it, or Kotlin throws
 * UninitializedPropertyAccessException. The callbacks only log: failures with the request when
 * present, and successes with the store and final amount.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction

class PaymentLateAmount(

    override val scheme: Scheme,

    /**
     * Default logger.
     */
    private val logger: Logger,

    ) : PaymentTransaction {

    /**
     * To push an amount, update this field.
     */
    override lateinit var amount: Amount

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {

        // Both templates leave exactly one %s, which the failure argument passed below fills.
        val logMessage: String = if (request == null) {
            "Could not get request id for payment: %s"
        } else {
            "Could not process payment: $request -> %s"
        }

        logger.invoke(failure.asFailureException(request), logMessage, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {

        logger.invoke("Processed payment: %s -> %s: %s -> %s",
            request,
            result.store,
            result.amount,
            result)

    }

}
