package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Receipt
import io.renbeza.client.transaction.GetReceipt
import java.util.Locale

/**
 * Base of the [GetReceipt] from [GetTransactionSamples.getReceiptSample]: logs the receipt of the transaction of
 * [transactionRequestId] and whether it came in the asked [locale], or the failure.
 */
internal abstract class BaseGetReceiptSample(
        transactionRequestId: String?,
        private val locale: Locale?,
        private val logger: Logger) : GetReceipt {

    override val requestId: String? = transactionRequestId

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val format = "Could not get receipt: $request -> %s"
        logger(failure.asFailureException(request), format, failure)
    }

    override fun onSuccess(request: Request, result: Receipt) {
        // A null locale means no locale was asked for, so the receipt is never reported as being in a
        // different locale.
        if (locale != null && locale != result.locale) {
            logger("Got receipt in different locale: %s -> %s (%s): %s", request, result.locale, locale, result)
        } else {
            logger("Got receipt: %s -> %s: %s", request, result.locale, result)
        }
        logger("Receipt text: %s -> %s", result.templateId, result.format())
    }

}
