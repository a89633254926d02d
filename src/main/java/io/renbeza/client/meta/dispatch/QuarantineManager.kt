package io.renbeza.client.meta.dispatch

import io.renbeza.client.delegate
import io.renbeza.client.rootCause
import android.os.PersistableBundle
import android.util.Log
import io.renbeza.client.FailureException
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.Tier
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.Sampler
import io.renbeza.client.meta.util.ServerTimestamp
import io.renbeza.client.meta.util.formatDefault
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Records failures per code and enforces a quarantine period after failures of blocking severity,
 * during which a synthetic quarantine failure is reported.
 */
internal object QuarantineManager : CallbackOutput {

    /**
     * A recorded failure together with its capabilities and the entry it was chained to.
     */
    class QuarantineEntry(
        val failure: FailureImpl,
        var capabilities: RenbezaCapabilities?,
        var cause: QuarantineEntry? = null
    ) {
        /**
         * Walks the chain to the oldest entry and prefers its capabilities; this entry's own value
         * is used only when no cause has any.
         */
        fun resolveCapabilities(): RenbezaCapabilities? {
            return cause?.resolveCapabilities() ?: capabilities
        }

        /**
         * Fills capabilities only where missing and never overwrites. The same value is pushed
         * down every chained cause.
         */
        fun mergeCapabilities(capabilities: RenbezaCapabilities?) {
            if (this.capabilities == null && capabilities != null) this.capabilities = capabilities
            cause?.mergeCapabilities(capabilities)
        }

        /**
         * Equality and hash depend only on the failure, so entries differing only in capabilities
         * or cause are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is QuarantineEntry) return false
            if (other === this) return true
            return failure == other.failure
        }

        override fun hashCode(): Int {
            return failure.hashCode()
        }

        override fun toString(): String {
            return formatDefault(this, arrayOf<Any?>(failure, resolveCapabilities()), true)
        }
    }

    /**
     * Creates a failure exception based on a suppressed failure.
     */
    fun QuarantineEntry.asFailureException(): FailureException {
        // Wraps this entry's own failure, not the chained cause.
        return failure.asFailureException(null)
    }

    /**
     * Last timestamp that a failure was recorded.
     */
    var lastRecordedAt: Long? = null

    /**
     * @see QuarantineEntry
     */
    private val quarantines = Sampler<QuarantineEntry?>()

    /**
     * Maps specific failure codes to some basic failure statistics.
     */
    private val entriesByCode = ConcurrentHashMap<ResultCode, CodeStatistics>(16)

    /**
     * Calculates a timestamp for when the quarantine will be lifted (if within it's lifecycle).
     */
    private object ExpiryCalculator : (
        Sampler<QuarantineEntry?>,
        Long,
        Long,
        QuarantineEntry?,
        Int
    ) -> Long? {
        override fun invoke(
            samples: Sampler<QuarantineEntry?>,
            since: Long,
            elapsed: Long,
            previous: QuarantineEntry?,
            count: Int
        ): Long {
            // Start of the quarantine plus the back-off for the current count. For example, count
            // 6 gives 3 minutes, which is since + 180000 ms.
            return since + durationFor(count, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Looks up when the quarantine will be lifted (if within it's lifecycle).
     */
    fun expiry(): Long? {
        // Snapshot in milliseconds, so since and the returned expiry are epoch-style millisecond
        // timestamps.
        return quarantines.takeIfHasDataWith(TimeUnit.MILLISECONDS, ExpiryCalculator)
    }

    /**
     * Returns a synthetic quarantine failure for the detailed code while within the quarantine
     * period; the period grows with the number of recorded failures.
     */
    fun quarantineFor(detailedCode: Int): QuarantineEntry? {
        return quarantineWith { elapsed, previous, count ->
            /*
             * We use capped back-off using minutes (count = occurrences), if saturated the
             * back-off will be 30 minutes.
             */
            val durationL = durationFor(count, TimeUnit.MINUTES) // <-- capped back-off

            // Elapsed comes from a minute-based snapshot, so both sides are whole minutes.
            // Returning null lifts the quarantine.
            if (elapsed < durationL) {
                val e = previous?.failure.rootCause() as? FailureImpl
                var detailedMessageL =
                    "quarantined for ${durationL}m ($count)" +
                            (e?.message?.let { " - last failure: $it" } ?: "")
                // Code 250 marks the synthetic failure; applyQuarantine never chains entries
                // carrying it.
                val code = failureCode(250)
                // An explicit detailed code wins; otherwise the root cause's detailed code is
                // used.
                val detailedCodeL = failureCode(detailedCode) ?: e?.let { //
                    it.codes.detailedCode
                } ?: failureCode(detailedCode)

                val origin = previous?.failure?.origin ?: Tier.LOCAL

                // The severity of this failure is trigger failure's severity or (min) 200
                var severity = previous?.failure?.severity ?: 200
                // Kept at 200 or more so the synthetic failure itself meets the applyQuarantine
                // threshold.
                severity = severity.coerceAtLeast(200)

                // Capabilities can be retrieved from the trigger failure or else from the client
                val previousCapabilities = previous?.resolveCapabilities()
                var capabilities = previousCapabilities
                // Falls back to the client's current capabilities when no trigger exists or the
                // chain holds none.
                if (previous == null || capabilities == null) {
                    capabilities = findClient()?.clientManager?.renbezaCapabilities()
                }

                // Chained to the trigger entry, so resolveCapabilities can still reach the
                // trigger's capabilities.
                QuarantineEntry(
                    FailureImpl(
                        error = e?.asFailureException(),
                        message = detailedMessageL,
                        code = code,
                        detailedCode = detailedCodeL,
                        severity = severity,
                        origin = origin
                    ), capabilities, previous
                )
            } else {
                null
            }
        }
    }

    /**
     * Runs [block] on the current quarantine snapshot; when it returns null the quarantine is
     * lifted and reset.
     */
    fun quarantineWith(block: (Long, QuarantineEntry?, Int) -> QuarantineEntry?): QuarantineEntry? {
        // Minute granularity here is why block receives elapsed in minutes.
        return quarantines.takeIfHasDataWith(TimeUnit.MINUTES) { samples, since, elapsed, previous, count ->
            block(elapsed, previous, count).also {
                if (it == null) {
                    // Clears the recorded samples so the next blocking failure starts a new
                    // quarantine with a fresh count.
                    samples.reset(true)
                    activeLogger()?.log(
                        Log.INFO,
                        "Quarantine enforced from %s lifted after %dm",
                        ServerTimestamp.format(since), elapsed
                    )
                }
            }
        }
    }

    /*
     * Returns an instance of our client.
     */
    private fun findClient(): RenbezaClient? {
        return ClientRegistry.currentClient
    }

    /*
     * Returns the client's logger if it logs at info level.
     */
    private fun activeLogger(): Logger2? {
        return findClient()?.logger?.takeIf { it.isLoggable(Log.INFO) }
    }

    /**
     * Applies a quarantine for the failure of the exception and returns the same exception.
     */
    fun enforce(exception: FailureException, capabilities: RenbezaCapabilities?): FailureException {
        // The failure must be a FailureImpl, otherwise this cast throws ClassCastException.
        return exception.also { applyQuarantine(it.failure as FailureImpl, capabilities) }
    }

    /**
     * Applies a quarantine for a specific failure if the failure has a severity of at least 200.
     */
    fun applyQuarantine(failure: FailureImpl, capabilities: RenbezaCapabilities?): FailureImpl {
        // Failures below 200 are neither recorded nor quarantined here.
        if (failure.severity >= 200) {
            quarantines.recordValueIf(QuarantineEntry(failure, capabilities)) { previous, current ->
                // Quarantine failures, local failures and failures following a remote one are not
                // chained to the previous entry
                if (current?.failure?.code == 250 || current?.failure?.origin?.local == true || previous?.failure?.origin?.local == false) {
                    // The previous entry keeps its own capabilities and only gains them if it had
                    // none.
                    previous?.mergeCapabilities(capabilities)
                    true
                } else {
                    current?.cause = previous
                    // The new entry inherits the oldest known capabilities from the chain,
                    // otherwise the ones passed in.
                    current?.mergeCapabilities(previous?.resolveCapabilities() ?: capabilities)
                    false
                }
            }?.let {
                // A non-null result of recordValueIf is formatted as the quarantine start.
                activeLogger()?.log(
                    Log.ERROR,
                    "Quarantine enforced within [%s, %s]",
                    ServerTimestamp.format(it),
                    expiry()?.let { ServerTimestamp.format(it) } ?: "?"
                )
                // Dumps the full manager state as JSON at warn level.
                activeLogger()?.log(Log.WARN, toOutput(OutputTypes.JSON))
            }
        }

        return failure
    }

    /**
     * Quarantine duration of half the failure count in minutes, kept between 1 and 30 minutes,
     * converted to [unit].
     */
    fun durationFor(count: Int, unit: TimeUnit = TimeUnit.MILLISECONDS): Long {
        // Half the count in minutes, clamped to 1..30. Counts 0 to 3 give 1 minute, 7 gives 3
        // minutes, and 60 or more gives 30 minutes.
        return unit.convert(count.div(2).coerceAtLeast(1).coerceAtMost(30).toLong(), TimeUnit.MINUTES)
    }

    /**
     * Returns a statistics entry for a specific failure code.
     */
    fun entryFor(code: ResultCode): CodeStatistics? {
        return entriesByCode[code]
    }

    /**
     * Records a failure, if no failure has been recorded for a specific code yet a new instance
     * will be created and set as result. For local failures and codes 430 and 999 the severity
     * may be escalated when failures repeat, after which a quarantine is applied.
     * @param failure Original failure in need of recording.
     * @param internal Whether the failure was raised internally.
     */
    fun recordFailure(
        failure: FailureImpl,
        internal: Boolean,
        time: Long = System.currentTimeMillis(),
        capabilities: RenbezaCapabilities?
    ): CodeStatistics {
        val desc = failure.codes
        val code = desc.code
        // Updated for every recorded failure, before any escalation filtering.
        lastRecordedAt = time
        // The first failure for a code creates its statistics stamped with this failure's time.
        // Later ones only add their detailed code.
        val runningFailures = entriesByCode.getOrPut(code) {
            CodeStatistics(time, code)
        }.also {
            it.record(desc.detailedCode)
        }

        // Only local failures and codes 430 and 999 can be escalated and quarantined
        if (code.origin.local || code.code == 430 || code.code == 999) {
            // Failures already at 200 or more skip escalation and go straight to applyQuarantine.
            if (failure.severity < 200) {
                /* Per code: the window (in minutes) to count occurrences in, the elapsed time
                 that must not be reached, and the count that must be exceeded to escalate */
                var sequentialOccurrenceCap: Long; var timeWindow: Long; var minimumSequentialOccurrences = 0
                // Code 120, for example, escalates once more than 3 occurrences fall within 30
                // minutes and elapsed is still below 20_000.
                when (code.code) {
                    10, 200 -> {
                        sequentialOccurrenceCap = 30
                        timeWindow = 30_000L
                        minimumSequentialOccurrences = 1
                    }
                    120 -> {
                        sequentialOccurrenceCap = 30
                        timeWindow = 20_000L
                        minimumSequentialOccurrences = 3
                    }
                    310, 315 -> {
                        sequentialOccurrenceCap = 15
                        timeWindow = 10_000L
                        minimumSequentialOccurrences = 5
                    }
                    320, 330 -> {
                        sequentialOccurrenceCap = 5
                        timeWindow = 10_000L
                        minimumSequentialOccurrences = 10
                    }
                    410 -> {
                        // Only applies to non-internal failures caused by a remote failure with detailed code 65
                        val rootFailure = failure.rootCause()
                        // Internal failures, and failures whose root cause is not a remote failure
                        // with detailed code 65, are never escalated.
                        if (!internal && rootFailure != null && rootFailure.origin?.local == false && rootFailure.detailedCode == 65) {
                            sequentialOccurrenceCap = 10
                            timeWindow = 20_000L
                            minimumSequentialOccurrences = 4
                        } else {
                            // A cap of 0 disables escalation for this case.
                            timeWindow = 0
                            sequentialOccurrenceCap = timeWindow
                        }
                    }
                    430 -> {
                        sequentialOccurrenceCap = 3
                        timeWindow = 12_000L
                        minimumSequentialOccurrences = 5
                    }
                    999 -> {
                        sequentialOccurrenceCap = 5
                        timeWindow = 10_000L
                        minimumSequentialOccurrences = 2
                    }
                    else -> {
                        timeWindow = 0
                        sequentialOccurrenceCap = timeWindow
                    }
                }

                // A cap of 0 means no escalation, so the failure keeps its original severity.
                if (sequentialOccurrenceCap > 0) {
                    val (occurrences, elapsed, count) = runningFailures.statsSince(
                        sequentialOccurrenceCap,
                        TimeUnit.MINUTES
                    )
                    // Strictly greater: codes 10 and 200 need at least 2 occurrences, and code 320
                    // needs at least 11.
                    val newSeverity = count > minimumSequentialOccurrences && elapsed < timeWindow
                    // Mutates the caller's failure in place. For example, 150 becomes 350, which
                    // crosses the 200 threshold applied next.
                    if (newSeverity) {
                        // Escalate the severity by 200
                        failure.severity += 200
                    }
                }
            }

            // Runs for every qualifying code but acts only if the severity is now 200 or more.
            applyQuarantine(failure, capabilities)
        }
        return runningFailures
    }

    override fun immutable(): Boolean {
        return false
    }

    private fun describe(stats: QuarantineManager, alternate: Boolean): String {
        return when (alternate) {
            // Alternate rendering is the short summary.
            true -> summary(stats)
            false -> {
                val expiry = stats.expiry()
                formatDefault(
                    this,
                    *arrayOf<Any?>(
                        lastRecordedAt?.let { ServerTimestamp.format(it) },
                        expiry?.let { ServerTimestamp.format(it) },
                        quarantines.value,
                        entriesByCode
                    ),
                    alert = expiry != null
                )
            }
        }
    }

    override fun toString(): String {
        return describe(this, false)
    }

    private fun summary(stats: QuarantineManager): String {
        val runTimeStr = lastRecordedAt?.let { ServerTimestamp.format(it) }
        val quarantineDurationStr = expiry()?.let { ServerTimestamp.format(it) }
        val timeSummary = when {
            runTimeStr != null ->
                runTimeStr + (if (quarantineDurationStr == null) "" else (": $quarantineDurationStr")) + " - "
            quarantineDurationStr != null -> "$quarantineDurationStr - "
            else -> ""
        }
        return timeSummary + entriesByCode.keys.toString()
    }

    private fun <T> OutputBuilder<T>.appendStats(
        stats: QuarantineManager,
        alternate: Boolean,
        index: Int? = null
    ): OutputBuilder<T> = this
        .append("recorded", stats.lastRecordedAt?.let(::Date), alternate = alternate)
        .append("quarantinedUntil", stats.expiry()?.let(::Date), false, alternate)
        .append("failure", stats.quarantines.value?.failure, false, alternate)
        .append("failures", entriesByCode, alternate = alternate)

    private fun jsonText(stats: QuarantineManager, type: OutputType<String>, alternate: Boolean) =
        JsonOutput(type).appendStats(stats, alternate).build()

    private fun toBundle(
        stats: QuarantineManager,
        type: OutputType<PersistableBundle>,
        alternate: Boolean
    ) = BundleOutput(type).appendStats(
        stats,
        alternate
    ).build()

    private fun toText(stats: QuarantineManager, type: OutputType<String>, alternate: Boolean, index: Int?) =
        CsvBuilder(type, index).appendStats(stats, alternate, index).build()

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> {
        return builder.appendStats(this, alternate, index)
    }

    override fun <T> toOutput(
        type: OutputType<T>,
        alternate: Boolean,
        index: Int?,
        logLevel: Int?,
        tag: String?
    ): T {
        @Suppress("IMPLICIT_CAST_TO_ANY", "UNCHECKED_CAST") val result = when (type.delegate()) {
            OutputTypes.STRING -> describe(this, alternate)
            OutputTypes.SHORT_STRING -> summary(this)
            OutputTypes.JSON -> jsonText(this, type as OutputType<String>, alternate)
            // Renders JSON text first and then parses it into an object.
            OutputTypes.JSON_OBJECT -> toJsonObject(
                toOutput(
                    localiseOutput(OutputTypes.JSON, type), alternate,
                    index, logLevel, tag
                )
            )
            OutputTypes.CSV -> toText(this, type as OutputType<String>, alternate, index)
            OutputTypes.BUNDLE -> toBundle(this, type as OutputType<PersistableBundle>, alternate)
            else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
        }
        return result as T
    }
}
