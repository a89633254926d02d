package io.renbeza.client.meta.dispatch

import io.renbeza.client.delegate
import android.os.PersistableBundle
import android.util.Log
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.meta.CallbackIds
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.CallbackStats
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.requestIdString
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.ContextProvider
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.formatNamed
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ConcurrentSkipListSet
import kotlin.LazyThreadSafetyMode.PUBLICATION

/**
 * Timing statistics of a single POS callback.
 */
internal class CallbackStatistics(
        override val name: String,
        override val limit: Long,
        val requestKey: MessageRecord? = null,
        private val log: Logger2? = null
) : CallbackStats, CallbackOutput, Named, ContextProvider {

    /**
     * One stateless formatter is shared by all instances, so it must not hold per-stats state.
     */
    companion object {
        private val formatter = StatsFormatter()
    }

    /** Context map, cached once the stats are frozen. */
    private var cachedMap: Map<String, Any?>? = null

    /** We use a lazy textual representation. */
    private val textLazy by lazy(PUBLICATION) { formatter.detailed(this) }
    /**
     * Cached JSON is only returned once the stats are frozen; until then JSON is rendered fresh on
     * each request.
     */
    private val jsonLazy by lazy(PUBLICATION) { formatter.toText(this, OutputTypes.JSON, false) }

    /**
     * Until the first callback is recorded, min, max and sum stay -1 and avg stays -1.0, with
     * count 0.
     */
    override var count: Int = 0; private set
    override var min: Long = -1; private set
    override var max: Long = -1; private set
    override var sum: Long = -1; private set
    override var avg: Double = -1.0; private set
    override var warn: Int = 0; private set

    /** The recorded callbacks, or null when no request is given. */
    private val events: ConcurrentLinkedDeque<CallbackRecord>? = when(requestKey) {
        null -> null
        else -> ConcurrentLinkedDeque<CallbackRecord>()
    }

    private var frozen: Boolean = false
    private val threadIds = ConcurrentSkipListSet<Long>()
    override val threads: Set<Long> = Collections.unmodifiableSet(threadIds)
    override val requestId: String = requestKey?.requestIdString() ?: "N/A"

    /**
     * Freezes the stats, so that only callback 110 is still recorded.
     */
    fun freeze(): CallbackStats =
        apply { frozen = true }

    /**
     * Records a callback event. Once the stats is frozen, events other than callback 110 are ignored.
     * @param stat The stat to record.
     * @return The given stat.
     */
    fun record(stat: CallbackRecord): CallbackRecord {
        // Once frozen, only callback 110 still counts; any other stat is returned untouched,
        // without updating counts or events.
        if (frozen && stat.id != 110) // Silently drop if we are frozen
            return stat
        events?.add(stat)
        threadIds += stat.thread.id
        // The first record seeds sum, min and max, replacing the -1 sentinels. Example: times 5,
        // 10 and 30 give count 3, min 5, max 30, sum 45 and avg 15.0.
        val c = count + 1
        val t = stat.time
        count = c
        sum = if (c == 1) t else sum + t
        min = if (c == 1) t else min.coerceAtMost(t)
        max = if (c == 1) t else max.coerceAtLeast(t)
        avg = sum.toDouble() / c

        // Log warning if the given statistics exceeds its maximal, allowed limit
        val exceed = t > limit
        // Only exceeding the limit marks the stat as warned; a throwable or an unexpected thread
        // raises warn without marking it.
        if (exceed) {
            stat.warned = true
        }
        // We warn if we exceed the set limit, the callback threw, or the callback ran on an unexpected thread
        if (exceed || stat.throwable != null || stat.thread.unexpected) {
            // Raised at most once per record, even when several warning conditions hold.
            warn++

            log?.takeIf { it.isLoggable(Log.WARN) }?.also {
                it.log(Log.WARN, "POS callback %s took %dms on '%s': %s -> %s", name, t, stat.thread.name, stat, this)
            }
        }

        return stat
    }

    /**
     * An unknown callback id throws rather than returning an empty list; without a request key,
     * every known id gives an empty list.
     */
    override fun get(callbackId: Int): List<CallbackStat> {
        if (!CallbackIds.contains(callbackId))
            throw FailureImpl(code = 320, detailedCode = 1160, message = "no such callback: $callbackId").asFailureException()
        return events?.filter { it.id == callbackId } ?: emptyList()
    }

    override fun context(scope: LogScope, tag: LogTag): Map<String, Any?> {
        val context = cachedMap
        val isFrozen = frozen
        return when {
            // While not frozen, the map is rebuilt on each call so it shows the latest counts; the
            // first call after freezing stores it for reuse.
            context == null || !isFrozen -> mapOf(
                    "callback-$name-count" to count,
                    "callback-$name-min" to min,
                    "callback-$name-avg" to avg,
                    "callback-$name-max" to max,
                    "callback-$name-sum" to sum,
                    "callback-$name-limit" to limit,
                    "callback-$name-warn" to warn,
                    "callback-$name-threads" to threads,
                    "callback-$name-request-id" to requestKey
            ).also {
                if (isFrozen) {
                    cachedMap = it
                }
            }
            else -> context
        }
    }

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> =
            formatter.appendStats(builder, this, alternate, index)

    val text: String
        get() = textLazy

    val json: String
        get() = jsonLazy

    override fun immutable(): Boolean =
            frozen

    override fun iterator(): Iterator<CallbackRecord> =
            events?.iterator() ?: emptyList<CallbackRecord>().iterator()

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {
        val t = type.delegate()
        // Dispatch goes on the delegate type, so localised output types take the same branch as
        // their base type.
        return if (t == OutputTypes.STRING) when {
            alternate -> formatter.summary(this) as T
            else -> text as T
        } else if (t == OutputTypes.SHORT_STRING) {
            formatter.summary(this) as T
        } else if (t == OutputTypes.JSON) {
            when {
                // The cached JSON is only valid for the plain, non-localised, frozen form;
                // anything else is rendered fresh.
                alternate || !frozen || type is LocalisedOutputType<*> -> formatter.toText(this, type as OutputType<String>, alternate) as T
                else -> json as T
            }
        } else if (t == OutputTypes.JSON_OBJECT) {
            // JSON_OBJECT is built from the JSON text, keeping any localisation of the requested
            // type.
            val json = toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag)
            toJsonObject(json) as T
        } else if (t == OutputTypes.CSV) {
            formatter.render(this, type as OutputType<String>, alternate, index) as T
        } else if (t == OutputTypes.BUNDLE) {
            formatter.toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
        } else {
            // Types not handled here are passed to outputOrThrow.
            outputOrThrow(type, this, alternate, index, logLevel, tag)
        }
    }

    override fun toString(): String =
            text

    private class StatsFormatter {

        /**
         * Fields are appended in this order. "main" appears only when the main thread id is among
         * the recorded threads. requestId and callbacks are left out when null. "final" appears
         * only once frozen.
         */
        fun <T> appendStats(builder: OutputBuilder<T>, stats: CallbackStatistics, alternate: Boolean, index: Int?): OutputBuilder<T> = builder
                .append("name", stats.name)
                .append("count", stats.count)
                .append("min", stats.min)
                .append("max", stats.max)
                .append("avg", stats.avg)
                .append("sum", stats.sum)
                .append("warn", stats.warn)
                .append("limit", stats.limit)
                .append("threads", stats.threads, alternate = alternate)
                .append("main", MainHandler.mainId, condition = { stats.threads.contains(it) })
                .append("requestId", stats.requestKey, ifNull = false)
                .append("callbacks", stats.events, ifNull = false, alternate = alternate)
                .append("final", stats.frozen) { it }

        fun toBundle(stats: CallbackStatistics, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle =
                appendStats(BundleOutput(type), stats, alternate, null).build()

        /**
         * Prints the provided statistics as a short single line string:
         *
         * "Request#123:purchase*=2/3:5<=10.0<=20<=30"
         *
         * Note the asterisk '*' suffix for stats that are not frozen yet, pointing out that they are still collecting results.
         *
         * @param stats The stats to print a short abstracted summary for.
         * @return The generated short single line summary string.
         */
        fun summary(stats: CallbackStatistics): String {
            // Shows "warn/count", for example "2/3", when callbacks exist, and a plain 0
            // otherwise.
            val count: Any = stats.let { if (it.count > 0) "${it.warn}/${it.count}" else it.count }
            // Left empty when nothing is recorded, so the -1 sentinels are never printed.
            val minAvgMax = stats.let { if (it.count > 0) ":${it.min}<=${it.avg}<=${it.max}<=${it.sum}" else "" }
            val prefix = if (stats.requestKey != null) "${stats.requestKey}:" else ""
            // The asterisk marks stats that are not frozen yet.
            return "$prefix${if (stats.frozen) stats.name else "${stats.name}*"}=$count$minAvgMax"
        }

        /**
         * Returns a detailed description of the statistics, with the request, the warn/count, the
         * min/avg/max/sum, the limit, the threads and the recorded callbacks.
         *
         * @param stats The stats to print a summary for.
         * @return The summary.
         */
        fun detailed(stats: CallbackStatistics): String {
            val count: Any = stats.let { if (it.count > 0) "${it.warn}/${it.count}" else it.count }
            val minAvgMax = stats.let {
                if (it.count > 0) {
                    "${it.min}<=${it.avg}<=${it.max}<=${it.sum}"
                } else {
                    // Null rather than the -1 sentinels when no callback has been recorded.
                    null
                }
            }
            return formatNamed(
                    stats,
                    if (stats.frozen) stats.name else "${stats.name}*",
                    arrayOf(
                            stats.requestKey,
                            count,
                            minAvgMax,
                            stats.limit,
                            stats.threads,
                            stats.events
                    ),
                    stats.warn > 0
            )
        }

        /** JSON output of the statistics. */
        fun toText(stats: CallbackStatistics, type: OutputType<out String?>, alternate: Boolean): String =
                appendStats(JsonOutput(type), stats, alternate, null).build()

        /**
         * CSV output generation relative to the given output type.
         * @param stats the stats to render.
         * @param type The output type to use while generating the CSV.
         * @param alternate Whether or not to use the alternative format.
         * @param index The index passed on to the CSV output, or null.
         * @return The CSV textual output.
         */
        fun render(stats: CallbackStatistics, type: OutputType<String>, alternate: Boolean, index: Int?): String =
                appendStats(CsvBuilder(type, index), stats, alternate, index).build()
    }
}
