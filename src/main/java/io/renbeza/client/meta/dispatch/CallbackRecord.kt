/*
 * Captures one callback's timing, thread and outcome when the record is constructed, then renders
 * it in several output forms. The constructor fixes the record time and the current thread, and
 * the duration and warning state are derived from those values. buildOutput feeds the same fields
 * to the CSV, JSON and bundle builders. The long string and the default JSON are computed once and
 * reused by toOutput and toString. Equality checks the id, thread and timestamps, while hashing
 * uses only the id.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.delegate
import android.os.PersistableBundle
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.ServerTimestamp
import io.renbeza.client.meta.util.formatNamed
import java.util.Date
import kotlin.math.sign

/** Stateful [CallbackStat] and [CallbackOutput] implementation. */
internal class CallbackRecord(
    override val id: Int,
    override val created: Long,
    override val name: String,
    override val resumed: Boolean?,
    threadUnexpected: Boolean,
    disposed: Boolean,
    override val throwable: Throwable? = null
) : CallbackStat, CallbackOutput, Named {

    /**
     * Read once at construction, so it marks when the record was built, not when created was
     * taken.
     */
    override val recorded: Long = System.currentTimeMillis()

    /**
     * For example, created 1000 and recorded 1250 give 250 ms.
     */
    override val time: Long = recorded - created
    /**
     * Identifies whichever thread constructs the record.
     */
    override val thread: CallbackStat.Thread = ThreadInfo(threadUnexpected)
    /**
     * This is the only mutable field. Setting it raises warn, but text does not change once it has
     * been computed.
     */
    var warned: Boolean = false
    /**
     * Stored as null rather than false when the callback was not disposed.
     */
    override val disposed: Boolean? = if (disposed) true else null
    /**
     * Evaluated on every read, so it follows later changes to warned. Any single condition is
     * enough, so a record made on the main thread always warns.
     */
    override val warn: Boolean get() = throwable != null || warned || thread.unexpected || disposed == true || thread.main

    /**
     * sign reduces the Long difference to -1, 0 or 1. Records with the same created time compare
     * as 0 even when their ids differ.
     */
    override fun compareTo(other: CallbackStat): Int = (created - other.created).sign

    /**
     * Matching ids alone are not enough; the thread and all timestamps must also match.
     */
    override fun equals(other: Any?): Boolean =
        other is CallbackRecord && when {
            other === this -> true
            else -> id == other.id &&
                    thread == other.thread &&
                    created == other.created &&
                    recorded == other.recorded &&
                    time == other.time
        }

    override fun hashCode(): Int = id

    /**
     * callbackIdName is added only when the rule's name differs from the plain number.
     */
    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> =
        builder.append("name", name)
            .append("callbackId", id)
            .appendIf("callbackIdName", CallbackIdRules.nameOf(id), condition = { it != id.toString() })
            .append("resumed", resumed, ifNull = true)
            .append("created", Date(created), alternate = alternate)
            .append("recorded", Date(recorded), alternate = alternate)
            .append("disposed", disposed, ifNull = false)
            .append("time", time)
            .append("thread", thread)
            .append("throwable", throwable, ifNull = false, alternate = alternate)
            .append("warn", warn)

    /**
     * PUBLICATION may run the initializer on several threads at once, but only the first result is
     * kept.
     */
    private val text: String by lazy(LazyThreadSafetyMode.PUBLICATION) { toLongString() }
    private val jsonText: String by lazy(LazyThreadSafetyMode.PUBLICATION) { toJson(this, OutputTypes.JSON, false) }

    /**
     * The cast is unchecked, so each branch must produce the type that the delegate stands for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T =
        when (type.delegate()) {
            OutputTypes.STRING -> if (!alternate) text else toShortString()
            OutputTypes.SHORT_STRING -> toShortString()
            // The cached text serves only the non-alternate, non-localised case; other cases are
            // rendered again.
            OutputTypes.JSON -> if (!alternate && type !is LocalisedOutputType) jsonText else toJson(this, type as OutputType<String>, alternate)
            // Renders JSON in the localised form of the requested type through a recursive call,
            // then parses that text into an object.
            OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag))
            OutputTypes.CSV -> toCsv(this, type as OutputType<String>, alternate, index)
            OutputTypes.BUNDLE -> toBundle(this, type as OutputType<PersistableBundle>, alternate)
            else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
        } as T

    override fun toString(): String = text

    internal class ThreadInfo(
        override val unexpected: Boolean
    ) : CallbackStat.Thread {
        private val threadId = java.lang.Thread.currentThread().id
        private val threadName = java.lang.Thread.currentThread().name

        override val id: Long get() = threadId
        override val name: String get() = threadName

        /**
         * Fixed at construction from the thread that built the record.
         */
        override val main: Boolean = threadId == MainHandler.mainId

        override fun equals(other: Any?): Boolean =
            other is ThreadInfo && when {
                other === this -> true
                else -> threadId == other.threadId &&
                        threadName == other.threadName &&
                        unexpected == other.unexpected
            }

        override fun hashCode(): Int = threadId.hashCode()

        /**
         * For example, "12=worker", or "1=main!" on the main thread.
         */
        override fun toString(): String = "${threadId}=${threadName}".let { if (unexpected || main) "$it!" else it }

    }

    private companion object Formatter {

        // toString

        fun CallbackRecord.toShortString(): String = "${if (warn) "$name!" else name}:$id=[$created-$recorded]=${time}ms"

        fun CallbackRecord.toLongString(): String =
            formatNamed(
                    this,
                    if (warn) "$name!" else name,
                    CallbackIdRules.nameOf(id, true), if (warned) "$time!" else time, ServerTimestamp.format(created), ServerTimestamp.format(recorded), thread, throwable,
                    alert = warn
            )

        fun toCsv(record: CallbackRecord, type: OutputType<String>, alternate: Boolean, index: Int?): String =
            record.buildOutput(CsvBuilder(type, index), alternate, index).build()

        fun toJson(record: CallbackRecord, type: OutputType<out String?>, alternate: Boolean): String =
            record.buildOutput(JsonOutput(type), alternate).build()

        fun toBundle(record: CallbackRecord, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle =
            record.buildOutput(BundleOutput(type), alternate).build()

    }

}
