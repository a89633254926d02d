/*
 * Counts occurrences of one result code, keeping recent timestamps per code and per detailed code.
 * Each record call pushes the current time onto a bounded newest-first list for the whole code and
 * onto a smaller list keyed by detailed code, then bumps the running total and last-recorded time.
 * statsSince walks the overall list under the same lock to derive an average gap and a count
 * within a window. toOutput picks a string, JSON, CSV or bundle form by output type, and the
 * structured forms go through write, which adds last-hour stats and one nested builder per
 * detailed code.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.delegate
import android.os.PersistableBundle
import io.renbeza.client.Failures
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.meta.util.ServerTimestamp
import io.renbeza.client.meta.util.formatDefault
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.concurrent.TimeUnit

internal class CodeStatistics(val created: Long, val code: ResultCode) : CallbackOutput {

    /**
     * Guards both timestamp lists and the updates in record; statsSince takes it while iterating.
     */
    private val lock = Any()

    /** All recordings (at most the last 4 hours, fewer than 32). */
    private val recordings = LinkedList<Long>()

    /** Recordings per detailed code (fewer than 8 each). */
    private val detailedRecordings = LinkedHashMap<ResultCode?, LinkedList<Long>>(4)

    @Volatile
    var total: Int = 0
        private set

    /** The timestamp of the last recording. */
    @Volatile
    var lastRecorded: Long = created
        private set

    /**
     * Mutates and returns the list passed in, not the field of the same name. New entries go to
     * the front, so the tail is always the oldest. Because the loop runs while size >= max, a full
     * list keeps max - 1 entries: with 31 stored and max 32, adding makes 32 and one is dropped.
     */
    fun addRecording(recorded: Long, recordings: LinkedList<Long>, max: Int = 32): LinkedList<Long> {
        recordings.addFirst(recorded)
        val now = System.currentTimeMillis()
        // Four hours is 14,400,000 ms, which fits in Int before widening.
        val oldest = now - 1000 * 60 * 60 * 4

        // Drop the oldest recordings while there are too many or they are older than 4 hours
        while (recordings.size >= max || (recordings.peekLast() ?: now) < oldest) {
            recordings.removeLast()
        }

        return recordings
    }

    /** Returns the last recording (if within [maxAge]), the average interval between recordings and their number. */
    fun statsSince(maxAge: Long = 30, unit: TimeUnit = TimeUnit.MINUTES): Triple<Long?, Long, Int> {
        val now = System.currentTimeMillis()
        val oldest = now - TimeUnit.MILLISECONDS.convert(maxAge, unit)
        var count = 0
        // Starting at now makes the first gap the time since the newest recording.
        var lastTimestamp = now
        var intervalAcc = 0L

        val last = lastRecorded

        synchronized(lock) {
            val it = recordings.iterator()

            var timestamp: Long
            while (it.hasNext()) {
                timestamp = it.next()
                intervalAcc += (lastTimestamp - timestamp)
                lastTimestamp = timestamp
                count++
                if (timestamp < oldest) break
            }
        }

        // Long.MAX_VALUE stands for no recordings rather than a real interval.
        val average = if (count == 0) Long.MAX_VALUE else intervalAcc / count
        // lastRecorded starts as created, so with no recordings the creation time is returned if
        // it falls inside the window.
        return Triple(if (last < oldest) null else last, average, count)
    }

    fun record(detailedCode: ResultCode?) {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            // The first use of a detailed code, including null, creates its list; max 8 keeps at
            // most 7 entries.
            addRecording(now, detailedRecordings.getOrPut(detailedCode) { LinkedList<Long>() }, max = 8)
            addRecording(now, recordings)
            lastRecorded = now
            total += 1
        }
    }

    /**
     * Retained recent entries only; total holds the all-time count.
     */
    fun count() = recordings.size

    /**
     * Only the code matters, so instances with different recordings for the same code are equal,
     * matching hashCode.
     */
    override fun equals(other: Any?) = other is CodeStatistics && (other === this || code == other.code)

    override fun hashCode() = code.hashCode()

    override fun toString() = "${ code } = ${ count() }/${ total } => ${ detailedRecordings }"

    /**
     * Contents change through record, so it is reported as mutable.
     */
    override fun immutable() = false

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T = when (type.delegate()) {

        OutputTypes.STRING -> formatString(this, alternate)

        OutputTypes.SHORT_STRING -> describe(this)

        OutputTypes.JSON -> toJson(this, type as OutputType<String>, alternate)

        // Builds the JSON string through a recursive call with a localised type, then parses it
        // into an object.
        OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag))

        OutputTypes.CSV -> toCsv(this, type as OutputType<String>, alternate, index)

        OutputTypes.BUNDLE -> toBundle(this, type as OutputType<PersistableBundle>, alternate)

        else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
    } as T

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> {
        return write(builder, this, alternate, index)
    }

    companion object {

        private fun formatString(value: CodeStatistics, alternate: Boolean): String {
            // Arguments are passed positionally in this order to formatDefault.
            return if (alternate) describe(value) else formatDefault(value,
                *arrayOf<Any?>(value.code, value.created, value.lastRecorded, value.recordings.size, value.total, value.recordings, value.detailedRecordings)
            )
        }

        private fun describe(value: CodeStatistics): String {
            return "${ value.code } = ${ value.count() }/${ value.total } => ${ value.detailedRecordings }"
        }

        private fun toBundle(value: CodeStatistics, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle {
            return write(io.renbeza.client.meta.dispatch.BundleOutput(type), value, alternate).build()
        }

        private fun toJson(value: CodeStatistics, type: OutputType<String>, alternate: Boolean): String {
            return write(io.renbeza.client.meta.dispatch.JsonOutput(type), value, alternate).build()
        }

        private fun toCsv(value: CodeStatistics, type: OutputType<String>, alternate: Boolean, index: Int?): String {
            return write(CsvBuilder(type, index), value, alternate, index).build()
        }

        private fun <T> write(builder: OutputBuilder<T>, value: CodeStatistics, alternate: Boolean, index: Int? = null): OutputBuilder<T> {
            // Sixty in the default minutes unit gives the last hour; the last-recorded value is
            // discarded.
            val (_, frequencyLastHour, countLastHour) = value.statsSince(60)

            return builder.append("code", value.code)
                .appendIf("codeName", Failures.failureCodeName(value.code)) { value.code.isLocal && it != value.code.toString() }
                .append("count", value.count())
                .append("total", value.total)
                .append("created", Date(value.created), alternate = alternate)
                .append("recorded", Date(value.lastRecorded), alternate = alternate)
                .append("frequencyLastHour", frequencyLastHour)
                .append("countLastHour", countLastHour)
                .append("recordings", value.recordings.map { Date(it) }, alternate = alternate)
                .append("detailedCodes", value.detailedRecordings.map { (k, v) ->
                    val detailed = builder.newBuilder()
                        .append("detailedCode", k)
                    if (k != null) {
                        // Only non-null detailed codes get a name, and only when it is local and
                        // differs from its plain text form.
                        detailed.appendIf("detailedCodeName", ErrorCodes.describe(value.code.code, k.code)) { k.isLocal && it != k.toString() }
                    }
                    detailed.append("recordings", v.map { Date(it) }, alternate = alternate)
                }, alternate = alternate)

        }
    }
}
