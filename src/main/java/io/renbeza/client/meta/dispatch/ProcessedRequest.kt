/*
 * Holds the outcome of one processed request (identifiers, timing, state, failure and frozen
 * callback statistics) and renders it as plain text, a short summary, JSON, a JSON object, CSV or
 * a PersistableBundle through the companion Formatter. JSON, CSV and bundle output all run the
 * same addFields sequence into a different builder. Cancellability is asked of a volatile policy
 * at read time, and the policy is cleared the first time it refuses. Equality and hashing use only
 * requestId, requestCode, state, completed time and action class.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.delegate
import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.Processed
import io.renbeza.client.RequestState
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.meta.CallbackStats
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.requestIdString
import io.renbeza.client.meta.logging.ContextProvider
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.formatNamed
import java.util.Date
import java.util.Objects
import kotlin.LazyThreadSafetyMode

/**
 * completed is an epoch-millisecond timestamp, as Date(completed) and the subtraction in
 * durationTotal treat it.
 */
internal class ProcessedRequest<A : Action<*>> internal constructor(
    val requestKey: MessageRecord,
    override val transactionRequestId: String?,
    override val processor: PaymentProcessor?,
    override val requestCode: Long?,
    private val retries: Int?,
    override val completed: Long,
    override val duration: Long?,
    override val state: RequestState,
    override val failure: FailureImpl?,
    val actionStats: ActionStats,
    waitStats: CallbackStatistics,
    execStats: CallbackStatistics,
    respStats: CallbackStatistics,
    @Volatile
    private var cancellablePolicy: ProcessingPolicy?
) : Processed, CallbackOutput, Named, ContextProvider {

    // Frozen copies of the callback statistics collected while processing.
    override val waitStats: CallbackStats = waitStats.freeze()

    override val execStats: CallbackStats = execStats.freeze()

    override val respStats: CallbackStats = respStats.freeze()

    override val requestId: String = requestKey.name

    /**
     * Prefers the record's request-id string and falls back to requestKey.name when that returns
     * null, so name may equal requestId.
     */
    override val name: String = requestKey.requestIdString() ?: requestKey.name

    /**
     * Built only when formatting first needs it, and NONE mode does no locking around that first
     * build.
     */
    private val completedDate: Date by lazy(LazyThreadSafetyMode.NONE) { Date(completed) }

    override val action: Class<out Action<*>> get() = actionStats.action

    /**
     * Null when the record has no creation time, otherwise measured from creation: created 1000
     * and completed 1500 give 500.
     */
    override val durationTotal: Long? get() = requestKey.created?.let { completed - it }

    val retriesOrZero: Int get() = retries ?: 0

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> =
        Formatter.addFields(builder, this, alternate, index)

    override val cancellable: Boolean
        get() {
            // Without a policy the request is never cancellable. The policy is asked with the
            // current time, so the answer can change between reads, and after one false answer it
            // stays false.
            val policy = cancellablePolicy ?: return false
            // The policy is dropped once it no longer allows cancelling.
            return (policy.accept(this, System.currentTimeMillis())).also {
                if (!it) cancellablePolicy = null
            }
        }

    val failureInfo: ErrorCodePair? get() = failure?.codes

    /**
     * Reads cancellable, so calling this can also clear the policy.
     */
    override fun immutable(): Boolean = !cancellable

    @Suppress("UNCHECKED_CAST")
    override fun context(scope: LogScope, tag: LogTag): Map<String, Any> = requestDetails.filterValues { it != null } as Map<String, Any>

    /**
     * Computed once, on first access, so the values are fixed at that moment, including the
     * derived failureInfo and durationTotal.
     */
    val requestDetails: Map<String, Any?> by lazy(LazyThreadSafetyMode.NONE) {
        mapOf(
            "request-id" to requestKey,
            "request-id-transaction" to transactionRequestId,
            "request-processor" to processor,
            "request-retries" to retries,
            "request-type" to requestKey.messageId,
            "request-state" to state,
            "request-failure" to failureInfo,
            "request-duration" to duration,
            "request-total" to durationTotal,
        )
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T =
        when (type.delegate()) {
            OutputTypes.STRING -> Formatter.format(this, alternate)
            OutputTypes.SHORT_STRING -> Formatter.summarize(this)
            OutputTypes.JSON -> Formatter.toJson(this, type as OutputType<String>, alternate)
            OutputTypes.JSON_OBJECT ->
                toJsonObject(toOutput(OutputTypes.JSON, alternate, index, logLevel, tag))
            OutputTypes.CSV -> Formatter.formatText(this, type as OutputType<String>, alternate, index)
            OutputTypes.BUNDLE -> Formatter.toBundle(this, type as OutputType<PersistableBundle>, alternate)
            else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
        } as T

    /**
     * Duration, failure, retries and statistics are ignored, so two results differing only there
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ProcessedRequest<*>) return false
        if (other === this) return true
        return requestId == other.requestId &&
                requestCode == other.requestCode &&
                state == other.state &&
                completed == other.completed &&
                actionStats.action == other.actionStats.action
    }

    /**
     * Hashes exactly the fields equals compares, which keeps equal objects at equal hash codes.
     */
    override fun hashCode(): Int =
        Objects.hash(completed, requestCode, requestId, state, actionStats.action)

    override fun toString(): String = Formatter.format(this)

    companion object Formatter {

        // Fields passed with ifNull = false are skipped when null. Each statistics block is added
        // only when its count is above zero, and cancellable is added only when true, because
        // false is turned into a skipped null.
        fun <T> addFields(builder: OutputBuilder<T>, processed: ProcessedRequest<*>, alternate: Boolean, index: Int? = null): OutputBuilder<T> {
            return builder
                .append("requestId", processed.requestId)
                .append("transactionRequestId", processed.transactionRequestId, ifNull = false)
                .append("processor", processed.processor, ifNull = false)
                .append("retries", processed.retries, ifNull = false)
                .append("requestCode", processed.requestCode, ifNull = false)
                .append("completed", processed.completedDate, alternate = alternate)
                .append("duration", processed.duration)
                .append("durationTotal", processed.durationTotal, ifNull = false)
                .append("actionStats", processed.actionStats, alternate = alternate)
                .appendIf("waitStats", processed.waitStats, alternate = alternate) { stats -> stats.count > 0 }
                .appendIf("execStats", processed.execStats, alternate = alternate) { stats -> stats.count > 0 }
                .appendIf("respStats", processed.respStats, alternate = alternate) { stats -> stats.count > 0 }
                .append("state", processed.state)
                .append("action", processed.action)
                .append("cancellable", if (processed.cancellable) true else null, ifNull = false)
                .append("failure", processed.failure, ifNull = false, alternate = alternate)
        }

        // Runs addFields into a bundle builder with no index.
        fun toBundle(processed: ProcessedRequest<*>, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle =
            addFields(BundleOutput(type), processed, alternate, null).build() as PersistableBundle

        // Gives "id:state", for example "r1:SUCCEEDED" for request id r1 in that state.
        fun summarize(processed: ProcessedRequest<*>): String = "${processed.requestId}:${processed.state}"

        // The index goes both to the CSV builder and to addFields.
        fun formatText(processed: ProcessedRequest<*>, type: OutputType<String>, alternate: Boolean, index: Int?): String =
            addFields(CsvBuilder(type, index), processed, alternate, index).build() as String

        // Alternate output is just the summary. The transaction id is passed as null when it
        // equals requestId, so it is not repeated. Alert is set for a final state other than
        // SUCCEEDED, or whenever failure codes exist, even on success.
        fun format(processed: ProcessedRequest<*>, alternate: Boolean = false): String =
            if (alternate) summarize(processed)
            else formatNamed(processed, "Processed", *arrayOf<Any?>(
                processed.actionStats,
                processed.requestCode,
                processed.requestId,
                processed.transactionRequestId?.takeIf { it != processed.requestId },
                processed.retries,
                processed.state,
                processed.failureInfo,
                processed.duration,
                processed.waitStats,
                processed.execStats,
            ), alert = processed.state.final && processed.state != RequestState.SUCCEEDED || processed.failureInfo != null)

        // Runs addFields into a JSON builder with no index and returns the built string.
        fun toJson(processed: ProcessedRequest<*>, type: OutputType<String>, alternate: Boolean): String =
            addFields(JsonOutput(type), processed, alternate, null).build() as String
    }

}
