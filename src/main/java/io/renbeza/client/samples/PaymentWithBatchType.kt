/*
 * Logs a payment with an optional scheme and adds a batch type that the class uses only in its log
 * messages, where it comes first in every success template. onSuccess picks one of five messages
 * based on three things: whether a scheme was requested, whether it was Scheme.NO_SCHEME, and
 * whether the result carries a scheme. onFailure logs the failure with the request when one is
 * present.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction

class PaymentWithBatchType(

    override val amount: Amount,

    override val scheme: Scheme?,

    /**
     * Default logger.
     */
    private val logger: Logger,

    /**
     * Default batch type.
     */
    private val batchType: BatchType,

    ) : PaymentTransaction {

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {

        val logMessage: String = if (request == null) {
            "Could not get request id for payment: %s"
        } else {
            "Could not process payment: $request -> %s"
        }

        logger.invoke(failure.asFailureException(request), logMessage, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {

        // Copied into a local so the null and equality checks below can smart-cast it.
        val scheme = scheme

        // Example: built with a null scheme and a result whose scheme is set, the first message
        // fires with batchType, request, store, result.scheme and result, in that order.
        if (scheme == null) {
            if (result.scheme != null) {
                logger.invoke("Processed payment with batch type %s and default scheme: %s -> %s: %s -> %s",
                    batchType,
                    request,
                    result.store,
                    result.scheme,
                    result)
            } else {
                logger.invoke("Processed payment with batch type %s and no scheme (no default): %s -> %s: %s",
                    batchType,
                    request,
                    result.store,
                    result)
            }
        } else if (scheme == Scheme.NO_SCHEME) {
            // NO_SCHEME was requested but the result still has a scheme, so it is logged as a
            // default that took its place.
            if (result.scheme != null) {
                logger.invoke("Processed payment with batch type %s and default scheme (ignored no scheme): %s -> %s: %s -> %s",
                    batchType,
                    request,
                    result.store,
                    result.scheme,
                    result)
            } else {
                logger.invoke("Processed payment with batch type %s and no scheme: %s -> %s: %s",
                    batchType,
                    request,
                    result.store,
                    result)
            }
        } else {
            // Every template starts with the batch type, so batchType is always the first
            // argument.
            logger.invoke("Processed payment with batch type %s and specified scheme: %s -> %s: %s -> %s",
                batchType,
                request,
                result.store,
                result.scheme,
                result)
        }

    }

}
