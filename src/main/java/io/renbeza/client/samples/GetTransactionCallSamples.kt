/*
 * Sample calls that fetch batches, receipts and transactions through the client's transaction
 * manager and log each outcome. Every public sample passes its arguments to a call of GetBatches,
 * GetReceipt, GetTransaction or GetTransactions. It returns that call's Boolean and hands the call
 * a callback that runs a private report function. Each report checks the failure first, then a
 * null or empty result, and only after that logs the data. A successful batch fetch also starts a
 * transaction fetch for the first batch.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Tier
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions

import java.util.Locale

import kotlin.jvm.JvmStatic

object GetTransactionCallSamples {

    @JvmStatic
    fun getBatchesSample(client: Client, requestCode: Long? = null): Boolean {
        val log = client.log
        // The client itself goes into the callback because reportBatches chains a further call
        // through it.
        return GetBatches.call(client.transactionManager, requestCode) { batches, failure -> reportBatches(log, client, batches, failure) }
    }

    @JvmStatic
    fun getReceiptSample(client: Client, requestId: String, locale: Locale? = null, requestCode: Long? = null): Boolean {
        val log = client.log
        return GetReceipt.call(client.transactionManager, requestId, locale, requestCode) { receipt, failure -> reportReceipt(log, requestId, locale, receipt, failure) }
    }

    @JvmStatic
    fun getTransactionSample(client: Client, requestId: String, requestCode: Long? = null): Boolean {
        val log = client.log
        // locale is left to the call's default
        return GetTransaction.call(client.transactionManager, requestId, locale = null, requestCode = requestCode) { transaction, failure -> reportTransaction(log, requestId, transaction, failure) }
    }

    @JvmStatic
    fun getTransactionWithReceiptSample(client: Client, requestId: String, locale: Locale?, requestCode: Long? = null): Boolean {
        val log = client.log
        // This is the same call as getTransactionSample, but the locale is passed on so that the
        // report can compare it with the receipt's locale.
        return GetTransaction.call(client.transactionManager, requestId, locale, requestCode) { transaction, failure -> reportTransactionWithReceipt(log, requestId, locale, transaction, failure) }
    }

    @JvmStatic
    fun getTransactionsSample(client: Client, batchNumber: String? = null, origin: Tier? = null, entity: Entity? = null, requestCode: Long? = null): Boolean {
        val log = client.log
        return GetTransactions.call(client.transactionManager, batchNumber, origin, entity, requestCode) { transactions, failure -> reportTransactions(log, batchNumber, entity, origin, transactions, failure) }
    }

    private fun reportBatches(logger: Logger, client: Client, batches: List<Batch>?, failure: Failure?) {
        if (failure != null) logger(failure.asFailureException(), "Could not get batches")
        else if (batches == null || batches.isEmpty()) logger("No batches")
        else {
            logger("Got %d batch(es): %s", batches.size, batches)
            // Only the first batch is followed, with origin, entity and request code left null,
            // and the Boolean this call returns is discarded.
            getTransactionsSample(client, batches[0].batchNumber)
        }
    }

    private fun reportTransaction(logger: Logger, requestId: String, transaction: Transaction?, failure: Failure?) {
        if (failure != null) logger(failure.asFailureException(), "Could not get transaction: %s", requestId)
        else if (transaction == null) logger("No such transaction: %s", requestId)
        else logger("Got transaction: %s -> %s", requestId, transaction)
    }

    /**
     * Unlike reportReceipt, a null requested locale counts as a mismatch whenever the receipt has
     * a locale, so locale null with receipt locale fr logs the different-locale line. A missing
     * receipt reads as a null locale, so a requested locale with no receipt also takes that
     * branch.
     */
    private fun reportTransactionWithReceipt(logger: Logger, requestId: String, locale: Locale?, transaction: Transaction?, failure: Failure?) {
        val receipt = transaction?.receipt
        if (failure != null) logger(failure.asFailureException(), "Could not get transaction: %s", requestId)
        else if (transaction == null) logger("No such transaction: %s", requestId)
        else if (locale != receipt?.locale) logger("Got transaction with localised receipt in different locale: %s -> %s -> %s: (%s): %s", requestId, transaction, receipt?.locale, locale, receipt)
        else logger("Got transaction with localised receipt: %s -> %s -> %s: %s", requestId, transaction, receipt?.locale, receipt)
    }

    /**
     * A null requested locale means any receipt locale is accepted, so only a non-null locale that
     * differs from receipt.locale logs the different-locale line.
     */
    private fun reportReceipt(logger: Logger, requestId: String, locale: Locale?, receipt: Receipt?, failure: Failure?) {
        if (failure != null) logger(failure.asFailureException(), "Could not get receipt: %s", requestId)
        else if (receipt == null) logger("No such receipt: %s", requestId)
        else if (locale != null && locale != receipt.locale) logger("Got localised receipt in different locale: %s -> %s (%s): %s", requestId, receipt.locale, locale, receipt)
        else logger("Got localised receipt: %s -> %s: %s", requestId, receipt.locale, receipt)
    }

    private fun reportTransactions(logger: Logger, batchNumber: String?, entity: Entity?, tier: Tier?, transactions: List<Transaction>?, failure: Failure?) {
        // The expression entity ?: tier logs the entity when one was given and otherwise the
        // origin tier; for example, entity null with an origin tier logs that tier.
        if (failure != null) logger(failure.asFailureException(), "Could not get transactions: (%s, %s)", batchNumber, entity ?: tier)
        else {
            if (transactions == null || transactions.isEmpty()) logger("No transactions: (%s, %s)", batchNumber, entity ?: tier)
            else logger("Got %d transaction(s): (%s, %s) -> %s", transactions.size, batchNumber, entity ?: tier, transactions)
        }
    }

}
