package io.renbeza.client.samples

import io.renbeza.client.Chunkable
import io.renbeza.client.processChunks
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.GetTransactions
import kotlin.math.absoluteValue

/**
 * Sample of a [GetTransactions] from [GetTransactionSamples.getTransactionsChunkedSample].
 */
internal open class GetTransactionsChunkedSampleTransactions(
        override val batchNumber: String?, override val origin: Tier?, override val entity: Entity?,
        private val logger: Logger, private val limit: Int) : GetTransactions {

    /**
     * Held on the instance so the chunk callback can add to it and the limit check can read its
     * size.
     */
    val transactions = mutableListOf<Transaction>() // just to collect for the example

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val format = when (request) {
            null -> "Could not get request id for get transactions: (%s, %s) -> %s"
            else -> "Could not get transactions: (%s, %s) -> $request -> %s"
        }

        // The entity is logged when set, and the origin tier otherwise.
        logger(failure.asFailureException(request), format, batchNumber, entity ?: origin, failure)
    }

    /**
     * The callback's last expression decides whether to keep going. A limit of 5 or -5 stops once
     * 5 transactions are held. A limit of 0 stops after the first.
     */
    override fun onSuccess(request: Request, result: List<Transaction>) {
        // the request is cast to Chunkable to process the result chunk by chunk
        val completed = (request as Chunkable).processChunks(result) { transaction, log, chunk ->

            // log and do work on a transaction
            transactions.add(transaction)
            // processChunks sets log, and only then is a chunk reported.
            when {
                log -> logger("Done processing chunk: (%s, %d) -> %s", request.id, request.requestCode, request)
            }

            // continue until the limit has been collected
            transactions.size < limit.absoluteValue
        }

        // done collecting/processing/handling all transactions?
        when {
            // The summary is logged only when processChunks reports completion. No summary is
            // logged if it is not complete.
            completed -> {
                logger("Done processing final chunk: (%s, %d) -> %s", request.id, request.requestCode, request)
                when (transactions.size) {

                    // log of the transactions
                    0 -> logger("No transactions: (%s, %s) -> %s", batchNumber, entity ?: origin, request)
                    else -> logger("Got %d transaction(s): (%s, %s) -> %s -> %s", transactions.size, batchNumber, entity ?: origin, transactions, request)
                }
            }
        }
    }

}
