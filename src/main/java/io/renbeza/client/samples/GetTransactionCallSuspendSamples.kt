/*
 * Demonstrates the client's transaction queries: listing batches, building per-day end-of-day
 * reports, fetching receipts, and fetching one or many transactions. Each query appears in two
 * styles. The "Outcome" samples call callCatching with the client and destructure the result into
 * a value and a failure. The other samples call call with the client's transactionManager and
 * catch FailureException. Every sample runs inside with(client) and writes its results through
 * client.log, which is passed an optional error first, then a format string and its arguments.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.FailureException
import io.renbeza.client.Tier
import io.renbeza.client.chunk
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.isSuccessNull
import io.renbeza.client.toResult
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.domain.amountOf
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.call
import io.renbeza.client.transaction.callCatching

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

object GetTransactionCallSuspendSamples {

    //
    // getBatchesSample
    //

    suspend fun getBatchesOutcomeSample(client: Client) {

        with (client) {

            log.let { logger ->

                val (batches, failure) = GetBatches.callCatching(client)

                if (failure != null) {
                    logger(failure.error, "Could not get batches: %s", failure.requestId)
                }

                else if (batches.isNullOrEmpty()) {
                    logger("No batches")
                }

                else {
                    logger("Got %d batch(es): %s", batches.size, batches)
                }

            }

        }

    }

    /**
     * Lists batches with the throwing call style, then passes the first batch's number to
     * getTransactionsSample. The transactions are therefore fetched only when at least one batch
     * exists.
     */
    suspend fun getBatchesSample(client: Client) {

        with (client) {

            log.let { logger ->

                try {

                    val batches = GetBatches.call(transactionManager)

                    val count = batches.size

                    when (count) {

                        0 -> logger("No batches")

                        else -> {

                            logger("Got %d batch(es): %s", count, batches)

                            // Safe because the when branch has already ruled out count == 0; index
                            // 0 is always present here.
                            val batchNumber = batches[0].batchNumber

                            // Get transactions in the batch.

                            getTransactionsSample(client, batchNumber)

                        }

                    }

                }

                catch (ex: FailureException) {
                    // Any FailureException from GetBatches, or from the nested
                    // getTransactionsSample, ends up here. The nested sample catches its own
                    // FailureException first, though.
                    logger(ex, "Could not get batches")
                }

            }

        }

    }

    /**
     * Builds one report per calendar day of batches. It fetches all batches, keeps those whose
     * date matches endOfDayDate (or all when it is null), and groups them by formatted date. For
     * each batch it fetches the transactions and totals the completed ones by card scheme and by
     * processor. Batch-level totals are logged next to the batch's own amount, tips and surcharges
     * for comparison. requestCode, origin and entity are passed straight through to the fetch
     * calls.
     */
    suspend fun getEndOfDaySample(
        client: Client,

        requestCode: Long? = 42L,

        endOfDayDate: String? = null,

        origin: Tier? = null,
        entity: Entity? = null,

        locale: Locale = Locale.getDefault()
    ) {

        with (client) {

            log.let { logger ->

                try {

                    // endOfDayDate must use this same "dd-MM-yyyy" pattern, because matching
                    // compares formatted strings. For example, a batch formatted as "05-03-2024"
                    // matches only the string "05-03-2024", not "5-3-2024". The pattern's numeric
                    // fields do not depend on locale.
                    val dateFormatter = SimpleDateFormat("dd-MM-yyyy", locale)

                    // 1. Get all batches.

                    val allBatches = GetBatches.call(transactionManager, requestCode)

                    // chunk may return null. Its capped flag is only used below to mark the batch
                    // count as possibly incomplete.
                    val chunk = chunk(allBatches)

                    // 2. Filter batches.

                    val filteredBatches = arrayListOf<Batch>()

                    // With endOfDayDate == null the filter keeps every batch; otherwise only exact
                    // string matches survive.
                    allBatches.forEach { batch ->

                        // Filter batches by date (if any).

                        if (endOfDayDate != null) {

                            if (dateFormatter.format(Date(batch.date)) == endOfDayDate) {
                                filteredBatches.add(batch)
                            }

                        }

                        else {

                            filteredBatches.add(batch)

                        }


                    }

                    // 3. Group batches by date.

                    val filteredBatchesByDate = filteredBatches.groupByTo(LinkedHashMap()) {
                        // A LinkedHashMap keeps the dates in the order their first batch appears
                        // in allBatches, so the reports follow the fetch order.
                        dateFormatter.format(it.date)
                    }

                    // Header lines describe the request. Entity is shown instead of origin when
                    // both are given, and "any" stands for a null filter.
                    logger("Date:             %s", endOfDayDate ?: "any")

                    if (entity != null) {
                        logger("Entity:           %s", entity)
                    }

                    else {
                        logger("Origin:           %s", origin ?: "any")
                    }

                    logger("Locale:           %s", locale)

                    if (chunk != null && chunk.capped) {
                        logger("All batches:      %d (capped!)", allBatches.size)
                    }
                    
                    else {
                        logger("All batches:      %d", allBatches.size)
                    }

                    // This prints the size of the grouped map, which is the number of distinct
                    // dates rather than the number of batches.
                    logger("Filtered batches: %d", filteredBatchesByDate.size)

                    // Each map entry is one date with its batches; a report header is written per
                    // date, then one block per batch.
                    filteredBatchesByDate.forEach { (date, batches) ->

                        // Write summary for each day.

                        logger("End-of-day report date: %s", date)

                        logger("----------------------------------")

                        batches.forEach { batch ->

                            // a. Get completed transactions for batch.

                            val transactions = GetTransactions.call(
                                transactionManager,
                                batch.batchNumber,
                                origin,
                                entity,
                                requestCode
                            )

                            // transactionsChunk, when not null, supplies the reported total
                            // through end. When it is null, the list size is used instead.
                            val transactionsChunk = chunk(transactions)

                            val completedTransactions = transactions.filter {
                                // Only COMPLETED transactions feed the counts and sums.
                                // Transactions in other states appear only in the "All
                                // transactions" figure.
                                it.state == TransactionStates.COMPLETED
                            }

                            val count = completedTransactions.size

                            // b. Calculate totals for batch.

                            val currency = batch.currency

                            // zero, in the batch currency, is the starting value for every running
                            // total. It is also the fallback for schemes missing from a map, so
                            // plus is always called on amounts of the batch currency.
                            val zero = amountOf(0L, currency)

                            // c. Write batch information.

                            logger("* Currency:               %s", batch.currency)
                            logger("- Batch number:           %s", batch.batchNumber)
                            logger("- Batch type:             %s", batch.batchType)

                            if (transactionsChunk != null && transactionsChunk.capped) {
                                logger("- All transactions:       %d (capped!)", transactionsChunk.end)
                            }

                            else {
                                logger("- All transactions:       %d", transactionsChunk?.end ?: transactions.size)
                            }

                            logger("- Completed transactions: %d", count)

                            // Declared inside the batch loop, so processor counts and the running
                            // totals below restart at zero for every batch. Each total is a Pair
                            // of summed Amount and transaction count.
                            val processors = hashMapOf<PaymentProcessor?, Int>()

                            var totalPurchases = zero to 0
                            var totalTips = zero to 0
                            var totalSurcharges = zero to 0
                            var totalRefunds = zero to 0
                            var totalUnknowns = zero to 0

                            // With no completed transactions the scheme block is skipped. The
                            // batch-level totals below are still logged, as zero amounts with
                            // count 0.
                            if (count > 0) {

                                // The minimum is read from the last element and the maximum from
                                // the first. The labels are right only if the list has the highest
                                // audit number first.
                                logger("- Min STAN:               %s", completedTransactions.last().auditNumber)
                                logger("- Max STAN:               %s", completedTransactions.first().auditNumber)

                                // Per-scheme accumulators map a scheme to (sum, count). schemes
                                // keeps the first-seen order for output, while the HashMaps
                                // themselves are unordered.
                                val purchasesByScheme = hashMapOf<String, Pair<Amount, Int>>()
                                val refundsByScheme = hashMapOf<String, Pair<Amount, Int>>()
                                val tipsByScheme = hashMapOf<String, Pair<Amount, Int>>()
                                val surchargesByScheme = hashMapOf<String, Pair<Amount, Int>>()
                                val unknownsByScheme = hashMapOf<String, Pair<Amount, Int>>()

                                val schemes = linkedSetOf<String>()

                                val processorsByScheme = hashMapOf<String, MutableMap<PaymentProcessor?, Int>>()

                                completedTransactions.forEach { transaction ->

                                    val amount = transaction.amount!!

                                    val tip = transaction.tip?.amount

                                    // The surcharge value is turned into an Amount in the
                                    // transaction's own currency, so it can be added to other
                                    // amounts of that currency.
                                    val surcharge = transaction.surcharge?.let { amountOf(it.toLong(), amount.currency) }

                                    val scheme = transaction.aid.scheme

                                    schemes.add(scheme)

                                    val processor = transaction.processor

                                    // This merges a count of 1 into the scheme's processor map,
                                    // creating the map on first use. For example, two transactions
                                    // by processor P and one by Q under the same scheme give {P=2,
                                    // Q=1}.
                                    processorsByScheme[scheme] = processorsByScheme[scheme]?.also {
                                        it[processor] = (it[processor] ?: 0) + 1
                                    } ?: mutableMapOf(processor to 1)

                                    when (transaction.type) {

                                        TransactionTypes.PURCHASE -> {

                                            // Running sum per scheme: the first purchase stores
                                            // (amount, 1), and later ones add to it. For example,
                                            // purchases of 500 and 250 minor units give (750, 2).
                                            purchasesByScheme[scheme] = purchasesByScheme[scheme]?.let { (sum, n) ->
                                                sum.plus(amount) to n + 1
                                            } ?: (amount to 1)

                                            // Tips and surcharges are collected only from PURCHASE
                                            // transactions. On refunds or other types they are
                                            // ignored.
                                            if (tip != null) {
                                                tipsByScheme[scheme] = tipsByScheme[scheme]?.let { (sum, n) ->
                                                    sum.plus(tip) to n + 1
                                                } ?: (tip to 1)
                                            }

                                            if (surcharge != null) {
                                                surchargesByScheme[scheme] = surchargesByScheme[scheme]?.let { (sum, n) ->
                                                    sum.plus(surcharge) to n + 1
                                                } ?: (surcharge to 1)
                                            }

                                        }

                                        TransactionTypes.REFUND -> {
                                            // Refunds are stored as negative sums: the first is
                                            // negated and later ones are subtracted. For example,
                                            // refunds of 100 and 200 give (-300, 2). This lets the
                                            // grand total add purchases and refunds directly.
                                            refundsByScheme[scheme] = refundsByScheme[scheme]?.let { (sum, n) ->
                                                sum.minus(amount) to n + 1
                                            } ?: (amount.negated() to 1)
                                        }

                                        else -> {
                                            // Any type other than PURCHASE or REFUND is summed
                                            // separately as unknown. Its tips and surcharges are
                                            // not counted.
                                            unknownsByScheme[scheme] = unknownsByScheme[scheme]?.let { (sum, n) ->
                                                sum.plus(amount) to n + 1
                                            } ?: (amount to 1)
                                        }

                                    }

                                }

                                // d. Write summary for batch: count per scheme in batch.

                                schemes.forEach { scheme ->

                                    logger("- Scheme:                 %s", scheme)

                                    // Every scheme in schemes was put into processorsByScheme in
                                    // the same loop, so the empty-map fallback is only a guard.
                                    val processorCounts = processorsByScheme[scheme] ?: linkedMapOf()

                                    val purchases = purchasesByScheme[scheme] ?: (zero to 0)
                                    val tips = tipsByScheme[scheme] ?: (zero to 0)
                                    val surcharges = surchargesByScheme[scheme] ?: (zero to 0)
                                    val refunds = refundsByScheme[scheme] ?: (zero to 0)
                                    val unknowns = unknownsByScheme[scheme] ?: (zero to 0)

                                    // Folds this scheme's sums and counts into the batch totals.
                                    // Unknowns are folded in separately, and only when positive.
                                    totalPurchases = totalPurchases.first.plus(purchases.first) to
                                        totalPurchases.second + purchases.second
                                    totalTips = totalTips.first.plus(tips.first) to
                                        totalTips.second + tips.second
                                    totalSurcharges = totalSurcharges.first.plus(surcharges.first) to
                                        totalSurcharges.second + surcharges.second
                                    totalRefunds = totalRefunds.first.plus(refunds.first) to
                                        totalRefunds.second + refunds.second

                                    // Adds each processor's per-scheme count into the batch-wide
                                    // processors map while logging the per-scheme figure. For
                                    // example, {P=2} under one scheme and {P=1} under another give
                                    // P=3 in the batch total.
                                    processorCounts.forEach { (processor, processorCount) ->
                                        processors[processor] = processorCount + (processors[processor] ?: 0)
                                        logger("  Processor:              %s = %d", processor, processorCount)
                                    }

                                    logger("  Purchases:              %d = %s", purchases.second, purchases.first.forDisplay(locale))
                                    logger("  Tips:                   %d = %s", tips.second, tips.first.forDisplay(locale))
                                    logger("  Surcharges:             %d = %s", surcharges.second, surcharges.first.forDisplay(locale))
                                    logger("  Refunds:                %d = %s", refunds.second, refunds.first.forDisplay(locale))

                                    // Unknown sums are shown and added to the batch total only
                                    // when their minor value is above zero. A zero or negative sum
                                    // is skipped entirely.
                                    if (unknowns.first.minor > 0L) {
                                        logger("  Unknowns:               %d = %s", unknowns.second, unknowns.first.forDisplay(locale))

                                        totalUnknowns = totalUnknowns.first.plus(unknowns.first) to
                                            totalUnknowns.second + unknowns.second
                                    }

                                }

                            }

                            processors.forEach { (processor, processorCount) ->
                                logger("= Total processor:        %s = %d", processor, processorCount)
                            }

                            logger("= Total purchase:         %d = %s", totalPurchases.second, totalPurchases.first.forDisplay(locale))
                            logger("= Total tips:             %d = %s", totalTips.second, totalTips.first.forDisplay(locale))
                            logger("= Total surcharges:       %d = %s", totalSurcharges.second, totalSurcharges.first.forDisplay(locale))
                            logger("= Total refund:           %d = %s", totalRefunds.second, totalRefunds.first.forDisplay(locale))
                            // Because refunds are already negative, adding the two totals gives
                            // the net. For example, purchases of 1000 and refunds of -300 give
                            // 700. Unknown amounts are left out of this total.
                            logger("= Total:                  %s", totalPurchases.first.plus(totalRefunds.first).forDisplay(locale))

                            // These figures come from the batch record itself, not from the
                            // transactions, so they can be compared with the computed totals
                            // above. A null tips or surcharges value prints "none".
                            logger("= Batch total:            %s", batch.amount.forDisplay(locale))

                            logger("= Batch tips:             %s", batch.tips?.forDisplay(locale) ?: "none")
                            logger("= Batch surcharges:       %s", batch.surcharges?.forDisplay(locale) ?: "none")

                            // Logged only if at least one scheme contributed a positive unknown
                            // sum.
                            if (totalUnknowns.first.minor > 0L) {
                                logger("= Total unknown:          %d = %s", totalUnknowns.second, totalUnknowns.first.forDisplay(locale))
                            }


                        }

                    }

                }

                catch (ex: FailureException) {
                    // A failure in GetBatches or in any GetTransactions call stops the whole
                    // report, including days not yet written.
                    logger(ex, "Could not generate End-of-Day report(s)")
                }

            }

        }

    }

    //
    // getReceiptSample
    //

    suspend fun getReceiptOutcomeSample(client: Client, requestId: String, locale: Locale? = null) {

        with (client) {

            log.let { logger ->

                val (receipt, failure) = GetReceipt.callCatching(client, requestId, locale)

                when {

                    failure != null -> logger(failure.error, "Could not get receipt: %s", requestId)

                    receipt == null -> logger("No such receipt: %s", requestId)

                    // This branch needs a requested locale; with locale == null every non-null
                    // receipt falls to the else branch.
                    locale != null &&
                    locale != receipt.locale -> logger(
                        "Got localised receipt in different locale: %s -> %s (%s): %s",
                        requestId,
                        receipt.locale,
                        locale,
                        receipt
                    )

                    else -> logger("Got localised receipt: %s -> %s: %s", requestId, receipt.locale, receipt)

                }

            }

        }

    }

    /**
     * Same decision order as the Outcome version, except that failures arrive as a thrown
     * FailureException instead of a destructured value.
     */
    suspend fun getReceiptSample(client: Client, requestId: String, locale: Locale? = null) {

        with (client) {

            log.let { logger ->

                try {

                    val receipt = GetReceipt.call(transactionManager, requestId, locale)

                    when {

                        receipt == null -> logger("No such receipt: %s", requestId)

                        locale != null &&
                        locale != receipt.locale -> logger(
                            "Got localised receipt in different locale: %s -> %s (%s): %s",
                            requestId,
                            receipt.locale,
                            locale,
                            receipt
                        )

                        else -> logger("Got localised receipt: %s -> %s: %s", requestId, receipt.locale, receipt)

                    }

                }

                catch (ex: FailureException) {
                    logger(ex, "Could not get receipt: %s", requestId)
                }

            }

        }

    }

    //
    // getTransactionSample
    //

    suspend fun getTransactionOutcomeSample(client: Client, requestId: String): Transaction? {

        with (client) {

            log.let { logger ->

                val (transaction, failure) = GetTransaction.callCatching(client, requestId)

                if (transaction == null) {

                    logger(failure?.error, "No such transaction: %s", requestId)

                }

                else {

                    logger("Got transaction with state: %s -> %s: %s", requestId, transaction.state, transaction)

                }

                return transaction

            }

        }

    }

    /**
     * Converts the callCatching outcome into a Kotlin Result. A null transaction can mean either
     * success with no value or a failure.
     */
    suspend fun getTransactionResultSample(client: Client, requestId: String): Transaction? {

        with (client) {

            log.let { logger ->

                val result = GetTransaction.callCatching(client, requestId).toResult()

                val transaction = result.getOrNull()

                val error = result.exceptionOrNull()

                if (transaction == null) {

                    // takeUnless drops the error when the result is a success holding null, so "no
                    // such transaction" is logged without an exception. A real failure's exception
                    // is still passed along.
                    logger((error).takeUnless { result.isSuccessNull() }, "No such transaction: %s", requestId)

                }

                else {

                    logger("Got transaction with state: %s -> %s: %s", requestId, transaction.state, transaction)

                }

                return transaction

            }

        }

    }

    /**
     * Returns the found transaction, or null both when none exists and when the call throws. A
     * caller cannot tell these two cases apart from the return value.
     */
    suspend fun getTransactionSample(client: Client, requestId: String): Transaction? {

        with (client) {

            log.let { logger ->

                try {

                    val transaction = GetTransaction.call(transactionManager, requestId)

                    if (transaction == null) {
                        logger("No such transaction: %s", requestId)
                    }

                    else {
                        logger("Got transaction with state: %s -> %s: %s", requestId, transaction.state, transaction)
                    }

                    return transaction

                }

                catch (ex: FailureException) {
                    logger(ex, "Could not get transaction: %s", requestId)
                }

            }

        }

        // Reached only through the catch block, because the try block returns on every path.
        return null

    }

    /**
     * Passes locale through to GetTransaction.call. The result is only logged, never returned.
     */
    suspend fun getTransactionWithReceiptSample(client: Client, requestId: String, locale: Locale? = null) {

        with (client) {

            log.let { logger ->

                try {

                    val transaction = GetTransaction.call(transactionManager, requestId, locale)

                    if (transaction == null) {
                        logger("No such transaction: %s", requestId)
                    }

                    else {
                        logger("Got transaction with state: %s -> %s: %s", requestId, transaction.state, transaction)
                    }

                }

                catch (ex: FailureException) {
                    logger(ex, "Could not get transaction: %s", requestId)
                }

            }

        }

    }

    //
    // getTransactionsSample
    //

    suspend fun getTransactionsOutcomeSample(client: Client, batchNumber: String? = null, origin: Tier? = null, entity: Entity? = null) {

        with (client) {

            log.let { logger ->

                val (transactions, failure) = GetTransactions.callCatching(client, batchNumber, origin, entity)

                if (failure != null) {
                    // Uses failure.requestId in the message, unlike the thrown-style sample, which
                    // prints the filter instead.
                    logger.invoke(failure.error, "Could not get transactions: %s", failure.requestId)
                }

                else if (transactions.isNullOrEmpty()) {
                    logger("No transactions")
                }

                else {
                    logger.invoke("Got %d transaction(s): %s -> %s", transactions.size, entity ?: origin, transactions)
                }

            }

        }

    }

    /**
     * Called by getBatchesSample with the first batch's number. It catches its own
     * FailureException, so errors here never reach that caller's catch block.
     */
    suspend fun getTransactionsSample(client: Client, batchNumber: String? = null, origin: Tier? = null, entity: Entity? = null) {

        with (client) {

            log.let { logger ->

                try {

                    val transactions = GetTransactions.call(transactionManager, batchNumber, origin, entity)

                    val count = transactions.size

                    when (count) {

                        // The label prints entity when set, otherwise origin, and null when
                        // neither filter was given.
                        0 -> logger("No transactions: %s", entity ?: origin)

                        else -> logger("Got %d transaction(s): %s -> %s", count, entity ?: origin, transactions)

                    }

                }

                catch (ex: FailureException) {
                    logger(ex, "Could not get transactions: %s", entity ?: origin)
                }

            }

        }

    }

}
