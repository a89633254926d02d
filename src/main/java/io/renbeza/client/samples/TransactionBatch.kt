/*
 * Reports one batch's end-of-day summary and then chains to the next batch. Each instance asks for
 * the transactions of its own batch. On success it logs a summary built from the batch's totals
 * and from counts over the returned list. It then takes the first entry from the shared `batches`
 * list and calls a new `TransactionBatch` for it with the same request code. Because every link
 * removes from that one list, each batch is reported once, and the chain ends when the list is
 * empty. On failure only the failure is logged, so any batches still in the list are never
 * requested.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.Tier
import io.renbeza.client.chunk
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.TransactionManager.Caller.call
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale

/**
 * One step of [GetTransactionSamples.getEndOfDaySample]: gets the transactions of [batch] (of the day [date]),
 * writes the batch's end-of-day summary and then goes on with the next of the remaining [batches] (newest first),
 * under the same request code, until none is left.
 */
internal class TransactionBatch(
        override val origin: Tier?,
        override val entity: Entity?,
        private val logger: Logger,
        private val locale: Locale,
        private val dateFormat: SimpleDateFormat,
        private val client: Client,
        private val date: String,
        private val batch: Batch,
        private val batches: LinkedList<Batch>) : GetTransactions, RequestHandler {

    /**
     * The batch number asked for is always this step's own batch, never `null`, so the current
     * batch is never asked for by default.
     */
    override val batchNumber: String = batch.batchNumber

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val format = "Could not get end-of-day transactions: (%s, %s) -> $request -> %s"
        // The failure is logged with the entity when there is one, and with the origin tier
        // otherwise.
        logger(failure.asFailureException(request), format, batchNumber, entity ?: origin, failure)
    }

    override fun onSuccess(request: Request, result: List<Transaction>) {
        // The count below is only flagged as capped when `chunk` gives a non-null result whose
        // `capped` is set; a `null` result prints the plain count.
        val chunk = chunk(result)
        // Only transactions in the COMPLETED state are counted here: with 5 returned and 3
        // completed, the report shows 5 for all and 3 for completed.
        val completed = result.filter { it.state == TransactionStates.COMPLETED }

        logger("End-of-day report date: %s (%s)", date, locale)
        logger("----------------------------------")
        logger("* Currency:               %s", batch.currency)
        logger("- Batch number:           %s", batch.batchNumber)
        logger("- Batch type:             %s", batch.batchType)
        if (chunk != null && chunk.capped) {
            logger("- All transactions:       %d (capped!)", result.size)
        } else {
            logger("- All transactions:       %d", result.size)
        }
        logger("- Completed transactions: %d", completed.size)
        // Amount, tips and surcharges are printed from the batch itself and are not summed from
        // the returned transactions.
        logger("- Amount:                 %s", batch.amount)
        logger("- Tips:                   %s", batch.tips)
        logger("- Surcharges:             %s", batch.surcharges)

        // next batch, newest first, with the same request code
        if (batches.isNotEmpty()) {
            // `removeFirst` changes the list that every link shares, so the next step sees a list
            // that is one shorter.
            val nextBatch = batches.removeFirst()
            // The date is formatted from `nextBatch.date` as epoch milliseconds. Passing
            // `request.requestCode` on keeps the whole chain under the first request's code.
            client.transactionManager.call(TransactionBatch(origin, entity, logger, locale, dateFormat, client, dateFormat.format(Date(nextBatch.date)), nextBatch, batches), request.requestCode)
        }
    }

}
