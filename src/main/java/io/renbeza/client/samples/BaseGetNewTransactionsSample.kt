package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.GetTransactions

/**
 * Base of the [GetTransactions] from [GetTransactionSamples.getNewTransactionsSample]: gets the transactions of
 * [batchNumber] (the current batch when `null`), newest first, and logs those newer than the transaction of
 * [transactionRequestId], at most [size] of them. Without a [transactionRequestId] every transaction is new.
 * [transactionEntityRequestId] and [transactionEntityBatchNumber] are the texts logged for the id and batch.
 */
internal abstract class BaseGetNewTransactionsSample(
        override val batchNumber: String?,
        private val logger: Logger,
        private val transactionEntityRequestId: String,
        private val transactionEntityBatchNumber: String,
        private val transactionRequestId: String?,
        private val size: Int) : GetTransactions {

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val format = "Could not get new transactions: (%s, %s) -> $request -> %s"
        logger(failure.asFailureException(request), format, transactionEntityRequestId, transactionEntityBatchNumber, failure)
    }

    override fun onSuccess(request: Request, result: List<Transaction>) {
        // the list is newest first, so the new transactions are the ones before the last known one
        val newTransactions = result.takeWhile { transactionRequestId == null || it.requestId != transactionRequestId }.take(size)
        when (newTransactions.size) {
            0 -> logger("No new transactions: (%s, %s) -> %s", transactionEntityRequestId, transactionEntityBatchNumber, request)
            else -> logger("Got %d new transaction(s) of max %d: (%s, %s) -> %s -> %s",
                    newTransactions.size, size, transactionEntityRequestId, transactionEntityBatchNumber, newTransactions, request)
        }
    }

}
