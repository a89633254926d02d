/*
 * Logs the outcome of fetching one transaction by request id. On failure it logs the failure under
 * a message that embeds the request. On success it logs the transaction and checks whether the
 * receipt's locale matches the locale given at construction. It then prints the receipt in its
 * default format, and again with explicit width, store and separator arguments.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.GetTransaction
import java.util.Locale

/**
 * Sample of a [GetTransaction] from [GetTransactionSamples.getTransactionWithReceiptSample].
 */
internal open class GetTransactionWithReceiptSampleTransaction(
        override val requestId: String,
        private val locale: Locale?,
        private val logger: Logger) : GetTransaction {

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val format = when (request) {
            null -> "Could not get request id for get transaction: %s"
            else -> "Could not get transaction: $request -> %s"
        }

        // The failure is turned into an exception tied to this request, and is also passed as the
        // value for the format's %s.
        logger(failure.asFailureException(request), format, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        when (result) {

            // log transaction if found
            null -> logger("No such transaction: %s", request)
            else -> {
                // The receipt may be absent, so every later use goes through a safe call and can
                // log "null".
                val receipt = result.receipt
                when {
                    // The mismatch message is used only when a locale was supplied and differs
                    // from the receipt's. With locale fr and a receipt in en, it is taken. A null
                    // receipt also counts as different. With a null locale, the plain message is
                    // always used.
                    locale != null && locale != receipt?.locale ->
                        logger("Got transaction with localised receipt in different locale: %s -> %s -> %s (%s): %s", request, result, receipt?.locale, locale, receipt)
                    else ->
                        logger("Got transaction with localised receipt: %s -> %s -> %s: %s", request, result, receipt?.locale, receipt)
                }

                // output the receipt in its standard format for the acquirer's processor
                val acquirer = result.acquirer
                // Falls back to "unknown" when either the acquirer or its processor is null.
                val processor = acquirer?.processor ?: "unknown"
                logger("Standard receipt format for %s processor: %s -> %s", processor, receipt?.templateId, receipt?.format())

                // the same receipt formatted with explicit arguments
                logger("Other receipt format: %s", receipt?.format(width = 32, includeStore = true, blockSeparator = '*'))
            }
        }
    }

}
