package io.renbeza.client.samples

import io.renbeza.client.chunk
import io.renbeza.client.defaultCurrency
import io.renbeza.client.domain.amountOf
import android.content.Context
import io.renbeza.client.ChunkedList
import io.renbeza.client.ChunkedListAction
import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.Tier
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.TransactionManager.Caller.call
import io.renbeza.client.transaction.TransactionRequestOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * Demonstrates one or more ways of retrieving transactions.
 */
object GetTransactionSamples {

    /**
     * Demonstrates how to retrieve the batches and, for the first batch found, its transactions via
     * [getTransactionsSample].
     *
     * @param client the client library handling all requests, you can get this client instance by integrating
     *        with an integrator, for instance by using [SampleRunner.run].
     */
    @JvmStatic fun getBatchesSample(client: Client, requestCode: Long? = null): Boolean {

        val log = client.log

        class GetBatchesSampleCallback : GetBatches {

            override fun onSuccess(request: Request, batches: List<Batch>) {
                val size = batches.size
                when {
                    // An empty list is handled first, so batches[0] below is only read when at
                    // least one batch exists.
                    size == 0 -> {
                        log("No batches: %s", request)
                    }
                    else -> {
                        log("Got %d batch(es): %s -> %s", size, batches, request)

                        //print the transactions for the first batch as an example
                        getTransactionsSample(client, batches[0].batchNumber)
                    }
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                (if (request == null)
                    "Could not get request id for get batches: %s"
                else
                    "Could not get batches: $request -> %s").let {
                    log(failure.asFailureException(request), it, failure)
                }
            }

        }

        val callback = GetBatchesSampleCallback()

        return client.transactionManager.requestFor(callback, requestCode) {
            log("Got request id for get batches: (%s, %s) -> %s", it.id, requestCode ?: "no code", callback)
            // Called once a request id has been obtained. process() then sends the request.
            it.process()
        }

    }

    /**
     * Demonstrates how to retrieve the batches, filter them by [date] and process them, newest first, for end of
     * day purposes.
     *
     * @param client the client library handling all requests, you can get this client instance by integrating
     *        with an integrator, for instance by using [SampleRunner.run].
     */
    @JvmStatic fun getEndOfDaySample(
            client: Client,
            requestCode: Long? = 42, //sample request code
            date: String? = null, //dd-MM-yyyy
            origin: Tier? = null,
            entity: Entity? = null,
            locale: Locale = Locale.getDefault()
    ) {

        val log = client.log
        // The same formatter is used for filtering and for the date text handed to
        // TransactionBatch, so both agree on the day.
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", locale)

        // Also a RequestHandler, so it can be passed to TransactionManager.call directly.
        class EndOfDay : GetBatches, RequestHandler {

            override fun onSuccess(request: Request, batches: List<Batch>) {
                // Only used to tell whether the batch list was capped. Filtering works on the
                // plain list.
                val chunked = chunk(batches)

                //filter batches by date, newest first
                val filteredFormattedDateBatches = LinkedList(batches.filter {
                    // A null date keeps every batch. Otherwise the batch time is formatted with
                    // the same dd-MM-yyyy pattern and compared as text, so the given date must use
                    // that exact form, zero padding included, or nothing matches.
                    date == null || dateFormat.format(Date(it.date)) == date
                }.sortedByDescending { it.date })

                log("Date:              %s", date ?: "any")
                // An entity takes precedence over origin when both are given, matching the entity
                // ?: origin used in the other samples.
                if (entity != null) {
                    log("Entity:            %s", entity)
                } else {
                    log("Origin:            %s", origin ?: "any")
                }
                log("Locale:            %s", locale)
                // A null result from chunk is reported as not capped.
                if (chunked != null && chunked.capped) {
                    log("Capped batches:    %d", batches.size)
                } else {
                    log("Available batches: %d", batches.size)
                }
                log("Filtered batches:  %d", filteredFormattedDateBatches.size)

                //now we get the first filtered batch
                if (!filteredFormattedDateBatches.isEmpty()) {
                    val nextBatch = filteredFormattedDateBatches.removeFirst()
                    // The newest batch is taken off the list and the remaining, still newest-first
                    // list is handed on with it. The original request code is reused so the
                    // follow-up request can be matched to this end of day run.
                    client.transactionManager.call(TransactionBatch(origin, entity, log, locale, dateFormat, client, dateFormat.format(Date(nextBatch.date)), nextBatch, filteredFormattedDateBatches), request.requestCode)
                }

            }

        }

        client.transactionManager.call(EndOfDay(), requestCode)

    }
    
    /**
     * Runs a sequence of samples that alternately get new transactions and make payments, passing on the request id
     * of the first new transaction found to the next get new transactions sample.
     */
    @JvmStatic fun getNewTransactionsRepeatedlySample(context: Context, integrator: Integrator, requestId: String? = null): Client {

        // This id is shared by all steps. Steps 2 and 4 set it from the previous step's result,
        // and steps 1, 3 and 6 read it. A result that is not a list, or an empty list, resets it
        // to null.
        var transactionRequestId: String? = requestId

        return SampleRunner
                .add(listOf(
                        { loggingClient, requestCode, _ ->
                            getNewTransactionsSample(loggingClient, transactionRequestId, requestCode = requestCode)
                        },
                        { loggingClient, requestCode, result ->
                            @Suppress("UNCHECKED_CAST")
                            transactionRequestId = (result as? List<Transaction>)?.firstOrNull()?.requestId
                            // Without a default currency this step makes no payment and yields
                            // null, so the next step starts with whatever id was stored above.
                            val currency = loggingClient.clientManager.capabilities.defaultCurrency()
                            if (currency != null) {
                                ProcessTransactionSamples.paymentTransactionSample(loggingClient, amountOf(500, currency), requestCode = requestCode)
                            } else {
                                null
                            }
                        },
                        { loggingClient, requestCode, _ ->
                            getNewTransactionsSample(loggingClient, transactionRequestId, requestCode = requestCode)
                        },
                        { loggingClient, requestCode, result ->
                            @Suppress("UNCHECKED_CAST")
                            transactionRequestId = (result as? List<Transaction>)?.firstOrNull()?.requestId
                            val currency = loggingClient.clientManager.capabilities.defaultCurrency()
                            if (currency != null) {
                                ProcessTransactionSamples.paymentTransactionSample(loggingClient, amountOf(1000, currency), requestCode = requestCode)
                            } else {
                                null
                            }
                        },
                        { loggingClient, requestCode, _ ->
                            getNewTransactionsSample(loggingClient, requestCode = requestCode)
                        },
                        { loggingClient, requestCode, _ ->
                            getNewTransactionsSample(loggingClient, transactionRequestId, requestCode = requestCode)
                        }
                ), "getNewTransactions")
                .run(context, integrator)
    }

    /**
     * Demonstrates how to retrieve new transactions.
     *
     * @param client the client library handling all requests, you can get this client instance by integrating
     *        with an integrator, for instance by using [SampleRunner.run].
     */
    @JvmStatic fun getNewTransactionsSample(
            client: Client,
            requestId: String? = null, //from a previous get new transactions result
            maxSize: Int = 100,
            batchNumber: String? = null,
            requestCode: Long = 123
    ): Boolean {

        val log = client.log
        // Placeholders for logging only. The raw nullable requestId is still passed to the
        // callback.
        val requestIdText = requestId ?: "no transaction request id"
        val batchNumberText = batchNumber ?: "no batch number"

        class GetNewTransactionsSample(batchNumber: String?,
                                       logger: Logger,
                                       transactionEntityRequestId: String,
                                       transactionEntityBatchNumber: String,
                                       transactionRequestId: String?,
                                       size: Int) : BaseGetNewTransactionsSample(batchNumber, logger, transactionEntityRequestId, transactionEntityBatchNumber, transactionRequestId, size)

        // Both the display text and the raw values are passed, so a null id or batch number stays
        // distinguishable from the placeholder text.
        val callback = GetNewTransactionsSample(batchNumber, log, requestIdText, batchNumberText, requestId, maxSize)

        return client.transactionManager.requestFor(callback, requestCode) {
            log("Got request id to get max %d new transactions: (%s, %s) -> (%s, %d): %s", maxSize, requestIdText, batchNumberText, it.id, it.requestCode, callback)
            it.process()
        }

    }

    /**
     * Demonstrates how to retrieve the receipt of a transaction, optionally in the given [locale].
     *
     * @param client the client library handling all requests, you can get this client instance by integrating
     * with an integrator, for instance by using [SampleRunner.run].
     */
    @JvmStatic fun getReceiptSample(client: Client, requestId: String?, locale: Locale? = null): Boolean {

        val log = client.log

        class GetReceiptSample(transactionRequestId: String?,
                               locale: Locale?,
                               logger: Logger) : BaseGetReceiptSample(transactionRequestId, locale, logger)

        val callback = GetReceiptSample(requestId, locale, log)

        return client.transactionManager.requestFor(callback) {
            log("Got request id for get receipt: %s -> %s", it.id, callback)
            val options = it.options as TransactionRequestOptions
            /**
             * Read before it is overwritten, so the log below can show the existing locale when no
             * locale is given.
             */
            val cardHolderLocale = options.cardHolderLocale
            options.cardHolderLocale = locale
            log("Requesting receipt locale: %s", locale ?: cardHolderLocale)
            it.process()
        }

    }

    /**
     * Demonstrates how to retrieve a transaction, asking for its receipt from [Tier.REMOTE].
     *
     * @param client the client library handling all requests, you can get this client instance by integrating
     * with an integrator, for instance by using [SampleRunner.run].
     */
    @JvmStatic fun getTransactionSample(client: Client, requestId: String): Boolean {

        val log = client.log

        class GetTransactionSample(transactionRequestId: String,
                                   logger: Logger) : BaseGetTransactionSample(transactionRequestId, logger)

        val callback = GetTransactionSample(requestId, log)

        return client.transactionManager.requestFor(callback) {
            log("Got request id for get transaction: %s -> %s", it.id, callback)
            (it.options as TransactionRequestOptions).receipt = Tier.REMOTE
            it.process()
        }

    }

    /**
     * Demonstrates how to retrieve a transaction including its receipt from [Tier.LOCAL], in the given [locale].
     *
     * @param client the client library handling all requests, you can get this client instance by integrating
     *        with an integrator, for instance by using [SampleRunner.run].
     */
    @JvmStatic fun getTransactionWithReceiptSample(client: Client, requestId: String, locale: Locale? = null): Boolean {

        val log = client.log

        class GetTransactionWithReceiptSample(transactionRequestId: String,
                                              locale: Locale?,
                                              logger: Logger) : GetTransactionWithReceiptSampleTransaction(transactionRequestId, locale, logger)

        val callback = GetTransactionWithReceiptSample(requestId, locale, log)

        return client.transactionManager.requestFor(callback) {
            log("Got request id for get transaction with receipt: %s -> %s", it.id, callback)
            val options = it.options as TransactionRequestOptions
            /**
             * Local receipt, with the card holder locale set to the given locale, which may be
             * null.
             */
            options.receipt = Tier.LOCAL
            options.cardHolderLocale = locale
            it.process()
        }

    }

    /**
     * Demonstrates how to retrieve transactions chunk by chunk using a [ChunkedListAction], stopping once the
     * given size is reached.
     *
     * @param client the client library handling all requests, you can get this client instance by integrating
     *        with an integrator, for instance by using [SampleRunner.run].
     */
    @JvmStatic fun getTransactionsChunkedListActionSample(client: Client, requestCode: Int = 100, batchNumber: String? = null, origin: Tier? = null, entity: Entity? = null): Boolean {

        val log = client.log

        class TransactionsChunkedListSample : ChunkedListAction<Transaction>(), GetTransactions {

            override val batchNumber: String? = batchNumber

            override val origin: Tier? = origin

            override val entity: Entity? = entity

            /**
             * Final result after chunking has stopped. The size reflects what was gathered before
             * the cap check returned false.
             */
            override fun deliver(request: Request, result: ChunkedList<Transaction>) {
                val size = result.size
                when {
                    size == 0 -> {
                        log("No transactions: (%s, %s) -> %s", batchNumber, entity ?: origin, request)
                    }
                    else -> {
                        log("Got %d transaction(s): (%s, %s) -> %s -> %s", size, batchNumber, entity ?: origin, result, request)
                    }
                }
            }

            override fun onChunk(size: Int, chunk: ChunkedList.Chunk?): Boolean {
                log("Processed %s, intermediate size is %d", chunk, size)

                //the sample caps the size of transactions retrieved to the given size
                return size < abs(requestCode)
            }

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                (if (request == null)
                    "Could not get request id for get transactions: (%s, %s) -> %s"
                else
                    "Could not get transactions: (%s, %s) -> $request -> %s").let {
                    log(failure.asFailureException(request), it, batchNumber, entity ?: origin, failure)
                }
            }

        }

        val callback: TransactionsChunkedListSample = TransactionsChunkedListSample()

        // No request code is passed here. requestCode is used only as the size cap in the chunk
        // check and in the log.
        return client.transactionManager.requestFor(callback) {
            log("Got request id to get ~%d transactions: %s -> %s", requestCode, it.id, callback)
            it.process()
        }

    }

    /**
     * Demonstrates how to retrieve at most [maxSize] transactions as a chunked list.
     *
     * @param client the client library handling all requests, you can get this client instance by integrating
     *        with an integrator, for instance by using [SampleRunner.run].
     */
    @JvmStatic fun getTransactionsChunkedSample(
            client: Client,
            maxSize: Int = 100,
            batchNumber: String? = null,
            origin: Tier? = null,
            entity: Entity? = null
    ): Boolean {

        val log = client.log

        class TransactionsChunkedSample(batchNumber: String?,
                                        origin: Tier?,
                                        entity: Entity?,
                                        logger: Logger,
                                        maxSize: Int
        ) : GetTransactionsChunkedSampleTransactions(batchNumber, origin, entity, logger, maxSize)

        val transactionsSample = TransactionsChunkedSample(batchNumber, origin, entity, log, maxSize)

        // A fixed request code is used here, independent of any caller value.
        return client.transactionManager.requestFor(transactionsSample, 42) {
            log("Got request id to get max %d transactions: (%s, %d) -> (batch: %s, origin: %s, entity: %s) -> %s", maxSize, it.id, it.requestCode, batchNumber, origin, entity, transactionsSample)
            it.process()
        }

    }

    /**
     * Demonstrates how to retrieve transactions by batch number, origin or entity.
     *
     * @param client the client library handling all requests, you can get this client instance by integrating
     *        with an integrator, for instance by using [SampleRunner.run].
     */
    @JvmStatic fun getTransactionsSample(
            client: Client,
            batchNumber: String? = null,
            origin: Tier? = null,
            entity: Entity? = null,
            requestCode: Long? = null
    ): Boolean {

        val log = client.log

        class TransactionsSample(batchNumber: String?, origin: Tier?, entity: Entity?, logger: Logger) : GetTransactionsSampleTransactions(batchNumber, origin, entity, logger)

        val callback = TransactionsSample(batchNumber, origin, entity, log)

        return client.transactionManager.requestFor(callback, requestCode) {
            log("Got request id for get transactions: (%s, %s) -> %s", it.id, requestCode, callback)
            it.process()
        }

    }

}
