/*
 * Logs the result of fetching transactions filtered by batch number and by entity or origin. Any
 * chunk information about the list decides whether it is reported as complete, as a first chunk,
 * or as capped.
 */
package io.renbeza.client.samples

import io.renbeza.client.chunk
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.GetTransactions

/**
 * Sample of a [GetTransactions] from [GetTransactionSamples.getTransactionsSample].
 */
internal open class GetTransactionsSampleTransactions(
        override val batchNumber: String?, override val origin: Tier?, override val entity: Entity?, private val logger: Logger) : GetTransactions {

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val format = when (request) {
            null -> "Could not get request id for get transactions: (%s, %s) -> %s"
            else -> "Could not get transactions: (%s, %s) -> $request -> %s"
        }

        // Entity wins over origin in the log, so origin appears only when entity is null.
        logger(failure.asFailureException(request), format, batchNumber, entity
                ?: origin, failure)
    }

    override fun onSuccess(request: Request, result: List<Transaction>) {

        // chunk if possible
        val chunk = chunk(result)
        // A capped chunk is checked before last. A chunk with capped=true gives "all but capped",
        // and one with capped=false, last=false gives "first chunk of". When chunk(result) returns
        // null, or the chunk is the last one, the verb is "all".
        val verb = when {
            chunk != null -> when {
                chunk.capped -> "all but capped"
                !chunk.last -> "first chunk of"
                else -> "all"
            }
            else -> "all"
        }

        // log result
        when (result.size) {
            // An empty list logs "No transactions" whatever the verb is.
            0 -> logger("No transactions: (%s, %s) -> %s", batchNumber, entity ?: origin, request)
            else -> logger("Got %s transaction(s): %d = (%s, %s) -> %s -> %s",
                    verb, result.size, batchNumber, entity ?: origin, result, request)
        }

    }

}
