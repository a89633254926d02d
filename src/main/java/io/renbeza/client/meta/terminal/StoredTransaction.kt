/*
 * Holds one terminal transaction in fields set through the constructor and renders it as strings,
 * JSON, CSV or a PersistableBundle. toOutput picks the format. Every builder-based format goes
 * through the companion's appendFields, which feeds the fields in one fixed order into whatever
 * OutputBuilder it receives. The date, the long summary and the compact JSON are computed lazily
 * in PUBLICATION mode, so concurrent first reads may compute more than once, but all of them see
 * one published value. The cached JSON is used only while immutable() holds, which means while
 * posData is null.
 */
package io.renbeza.client.meta.terminal

import io.renbeza.client.delegate
import android.os.PersistableBundle
import io.renbeza.client.Entity
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.Tier
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionCvm
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CallbackOutput
import io.renbeza.client.meta.dispatch.CsvBuilder
import io.renbeza.client.meta.dispatch.JsonOutput
import io.renbeza.client.meta.dispatch.LocalizedMessage
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.localiseOutput
import io.renbeza.client.meta.dispatch.outputOrThrow
import io.renbeza.client.meta.dispatch.toJsonObject
import io.renbeza.client.meta.util.formatNamed
import java.util.Date
import java.util.Objects
import kotlin.Lazy
import kotlin.LazyThreadSafetyMode.PUBLICATION
import kotlin.math.sign

/**
 * # StoredTransaction
 *
 * A terminal transaction.
 *
 */
class StoredTransaction internal constructor(
        val integratorId: String?,
        override val entity: Entity,

        override val acquirer: DefaultAcquirer?,
        override val requestId: String?,
        override val posReferenceNumber: String?,
        override val terminalId: String?,
        override val batchNumber: String?,
        override val batchType: BatchType?,
        override val auditNumber: String?,
        override val storeId: Long,
        override val store: Store2?,

        override val aid: AidImpl,
        override val partialPan: String?,
        override val par: String?,
        override val date: Long,
        override val cardToken: CardTokenRecord?,
        override val cardStored: Boolean?,
        override val loyaltyToken: LoyaltyTokenValue?,
        override val receiptToken: ReceiptTokenImpl?,
        override val scheme: Scheme?,
        override val type: TransactionType?,
        override val state: TransactionState?,
        override val amount: Amount?,
        override val surcharge: Long?,
        override val tip: DefaultTip?,
        override val cvm: TransactionCvm?,

        override val receipt: ReceiptImpl?,
        override val posData: PersistableBundle?,
        val diagnosticMessage: LocalizedMessage?,
) : Transaction, CallbackOutput {

    /**
     * origin is taken from the entity's tier, and appData exposes the same bundle as posData.
     */
    override val origin: Tier = entity.tier
    override val appData: PersistableBundle? = posData

    /**
     * Built on first read from date, which Date interprets as milliseconds since the epoch.
     */
    private val lazyDate: Lazy<Date> = lazy(PUBLICATION) { Date(date) }

    /**
     * Orders by date alone, using the sign of the difference, so two transactions at the same
     * millisecond compare as 0 even when equals is false.
     */
    override fun compareTo(other: Transaction): Int = (date - other.date).sign

    /**
     * Feeds this transaction's fields into a builder supplied by the caller, passing alternate and
     * index through unchanged.
     */
    override fun <T> buildOutput(formatter: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> {
        return appendFields(formatter, this, alternate, index)
    }

    /**
     * Both this value and processor come from acquirer and are null when there is no acquirer.
     */
    override val acquirerStoreId: String? get() = acquirer?.acquirerStoreId

    override val processor: PaymentProcessor? get() = acquirer?.processor

    /**
     * Hashes a subset of the fields that equals compares, so equal transactions always get equal
     * hashes.
     */
    override fun hashCode(): Int = Objects.hash(requestId, aid, amount, state)

    private val lazySummary: Lazy<String> = lazy(PUBLICATION) { describe(this) }
    /**
     * The cached JSON is the compact form built with the plain JSON output type, using an
     * unchecked cast.
     */
    private val lazyJson: Lazy<String> = lazy(PUBLICATION) { toJson(this, OutputTypes.JSON as OutputType<String>, false) }

    val summary: String get() = lazySummary.value
    val json: String get() = lazyJson.value
    val transactionDate: Date get() = lazyDate.value

    /**
     * Dispatches on the delegated type. STRING gives the cached summary, or the short form when
     * alternate is set, and types not listed here go to outputOrThrow.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {
        return when (type.delegate()) {
            OutputTypes.STRING -> when (alternate) {
                false -> summary as T
                else -> toShortString(this) as T
            }
            OutputTypes.SHORT_STRING -> toShortString(this) as T
            // Only a non-alternate request on a transaction without posData, for a type that is
            // not localised, reuses the cached string. Every other case rebuilds the JSON, so
            // changes made to the posData bundle after the first call still appear.
            OutputTypes.JSON -> when {
                alternate || !immutable() -> toJson(this, type as OutputType<String>, alternate) as T
                type is LocalisedOutputType<*> -> toJson(this, type as OutputType<String>, alternate) as T
                else -> json as T
            }
            // Gets the JSON string through this same method, using the JSON type adjusted by
            // localiseOutput for the requested type, and converts it into a JSON object.
            OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag)) as T
            OutputTypes.CSV -> toCsv(this, type as OutputType<String>, alternate, index) as T
            // CSV and bundle outputs are built fresh on each call and never cached.
            OutputTypes.BUNDLE -> toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
            else -> outputOrThrow(type, this, alternate, index, logLevel, tag) as T
        }
    }

    /**
     * Returns the cached summary, which describe computes on first use.
     */
    override fun toString(): String = summary

    /**
     * Compares entity by identity and the other listed fields by equals. auditNumber, store, cvm,
     * receipt, posData and diagnosticMessage are not compared, so transactions that differ only in
     * these fields are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is StoredTransaction) return false
        if (this === other) return true
        return entity === other.entity
                && integratorId == other.integratorId
                && acquirer == other.acquirer
                && posReferenceNumber == other.posReferenceNumber
                && cardStored == other.cardStored
                && cardToken == other.cardToken
                && requestId == other.requestId
                && batchNumber == other.batchNumber
                && batchType == other.batchType
                && terminalId == other.terminalId
                && storeId == other.storeId
                && aid == other.aid
                && partialPan == other.partialPan
                && par == other.par
                && date == other.date
                && loyaltyToken == other.loyaltyToken
                && receiptToken == other.receiptToken
                && scheme == other.scheme
                && type == other.type
                && amount == other.amount
                && surcharge == other.surcharge
                && tip == other.tip
                && state == other.state
    }

    /**
     * True only when there is no posData; toOutput then lets compact JSON come from the cache.
     */
    override fun immutable(): Boolean = posData == null

    companion object Formatter2 {

        fun toShortString(transaction: StoredTransaction): String {
            // Names the transaction with only its request id, batch number, amount, surcharge, tip
            // amount and type.
            return formatNamed(transaction, "Transaction", transaction.requestId, transaction.batchNumber, transaction.amount, transaction.surcharge, transaction.tip?.amount, transaction.type)
        }

        fun describe(transaction: StoredTransaction): String {
            // The receipt itself is not written: its slot holds "R" when a receipt exists and null
            // otherwise.
            return formatNamed(transaction, "Transaction", transaction.requestId, transaction.terminalId, transaction.acquirer, transaction.posReferenceNumber, transaction.batchNumber, transaction.batchType, transaction.auditNumber, transaction.scheme, transaction.aid.aid, transaction.aid.name, transaction.date, transaction.type, transaction.amount, transaction.surcharge, transaction.tip?.amount, transaction.state, transaction.cardToken, if (transaction.receipt != null) "R" else null)
        }

        fun toBundle(transaction: StoredTransaction, outputType: OutputType<PersistableBundle>, prettyPrint: Boolean): PersistableBundle {
            // Each of these three methods wraps appendFields around a new builder for its format
            // and builds the result. Only CSV passes index to both the builder and appendFields.
            return appendFields(BundleOutput(outputType), transaction, prettyPrint).build()
        }

        fun toCsv(transaction: StoredTransaction, outputType: OutputType<String>, prettyPrint: Boolean, index: Int?): String {
            return appendFields(CsvBuilder(outputType, index), transaction, prettyPrint, index).build()
        }

        fun toJson(transaction: StoredTransaction, outputType: OutputType<String>, prettyPrint: Boolean): String {
            return appendFields(JsonOutput(outputType), transaction, prettyPrint).build()
        }

        /**
         * Fields passed ifNull = true are always written, even when null, so their keys are
         * always present; the other fields are omitted when null.
         */
        fun <T> appendFields(formatter: OutputBuilder<T>, transaction: StoredTransaction, prettyPrint: Boolean, index: Int? = null): OutputBuilder<T> {
            // Values appended with alternate = prettyPrint receive the caller's flag, and the
            // others are appended without it. The date is written as the lazily built Date rather
            // than raw milliseconds. The order of these calls is the order in which fields reach
            // the builder.
            return formatter
                    .append("entity", transaction.entity, ifNull = false)
                    .append("date", transaction.transactionDate, ifNull = false, alternate = prettyPrint)
                    .append("acquirer", transaction.acquirer, ifNull = false, alternate = prettyPrint)
                    .append("posReferenceNumber", transaction.posReferenceNumber, ifNull = false)
                    .append("terminalId", transaction.terminalId, ifNull = false)
                    .append("batchNumber", transaction.batchNumber, ifNull = false)
                    .append("batchType", transaction.batchType, ifNull = true)
                    .append("auditNumber", transaction.auditNumber, ifNull = false)
                    .append("origin", transaction.origin, ifNull = false)
                    .append("requestId", transaction.requestId, ifNull = false)
                    .append("partialPan", transaction.partialPan, ifNull = false)
                    .append("par", transaction.par, ifNull = true)
                    .append("loyaltyToken", transaction.loyaltyToken, ifNull = true, alternate = prettyPrint)
                    .append("receiptToken", transaction.receiptToken, ifNull = true, alternate = prettyPrint)
                    .append("cardToken", transaction.cardToken, ifNull = true, alternate = prettyPrint)
                    .append("cardStored", transaction.cardStored, ifNull = true)
                    .append("surcharge", transaction.surcharge, ifNull = true)
                    .append("tip", transaction.tip, ifNull = true, alternate = prettyPrint)
                    .append("scheme", transaction.scheme, ifNull = true)
                    // without a store, a nested object with the store ids is written instead
                    .append("store", transaction.store ?: formatter.newBuilder()
                            .append("id", transaction.storeId, ifNull = false)
                            .append("acquirerStoreId", transaction.acquirerStoreId, ifNull = true), ifNull = false, alternate = prettyPrint)
                    .append("aid", transaction.aid, ifNull = false)
                    .append("amount", transaction.amount, ifNull = false, alternate = prettyPrint)
                    .append("type", transaction.type, ifNull = false)
                    .append("cvm", transaction.cvm, ifNull = false)
                    .append("state", transaction.state, ifNull = false)
                    .append("posData", transaction.posData, ifNull = true, alternate = prettyPrint)
                    .append("receipt", transaction.receipt, ifNull = true, alternate = prettyPrint)
                    .append("diagnosticMessage", transaction.diagnosticMessage, ifNull = true, alternate = prettyPrint)
        }
    }

}
