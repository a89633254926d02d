/*
 * Immutable readiness reading of a terminal, taken at construction. authenticated is false
 * whenever locked is set, and ready also needs configured and no quarantine. toOutput turns the
 * reading into strings, JSON, CSV or a PersistableBundle through one shared ReadinessFormatter.
 * Text and default JSON are computed once, lazily and without locking. Readings order by creation
 * time, while equality ignores that time.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.delegate
import android.os.PersistableBundle
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.Readiness
import io.renbeza.client.meta.util.formatNamed
import java.util.Date
import java.util.Objects
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import kotlin.math.sign

class TerminalReadiness internal constructor(
        authenticated: Boolean,
        override val configured: Boolean,
        override val terminal: ClientCompatibility,
        override val quarantined: Boolean,
        override val locked: Boolean,
        internal val descriptor: ActionDescriptor
) : Readiness, CallbackOutput {

    /**
     * Lazy, so it reads created only after the constructor has set it, though it is declared above
     * it.
     */
    private val createdDate by lazy(LazyThreadSafetyMode.NONE) { Date(created) }

    override val created =  System.currentTimeMillis()

    /**
     * A lock overrides the passed flag: authenticated true with locked true gives false.
     */
    override val authenticated = authenticated && !locked

    /**
     * For example, authenticated, configured, not quarantined and not locked gives true; a lock or
     * a quarantine alone makes it false.
     */
    override val ready = this.authenticated && configured && !quarantined

    /**
     * Taking the sign maps the Long difference to -1, 0 or 1: a reading created 5 ms earlier
     * compares as -1.
     */
    override fun compareTo(other: Readiness) = (created - other.created).sign

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {
        // Cases match on the delegate of type. The cached json serves only the plain non-localised
        // JSON request, and JSON_OBJECT is built by parsing the JSON output. Types not listed go
        // to outputOrThrow.
        return when (type.delegate()) {
            OutputTypes.STRING -> if (alternate) formatter.describeCompact(this) else text
            OutputTypes.SHORT_STRING -> formatter.describeCompact(this)
            OutputTypes.JSON -> if (!alternate && type !is LocalisedOutputType<*>) json else formatter.toJson(this, type as OutputType<String>, alternate)
            OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag))
            OutputTypes.CSV -> formatter.toText(this, type as OutputType<String>, alternate, index)
            OutputTypes.BUNDLE -> formatter.toBundle(this, type as OutputType<PersistableBundle>, alternate)
            else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
        } as T
    }

    /**
     * Computed on first use and reused by toString and the non-alternate STRING output.
     */
    private val text by lazy(LazyThreadSafetyMode.NONE) { formatter.describe(this) }

    private val json by lazy(LazyThreadSafetyMode.NONE) { formatter.toJson(this, OutputTypes.JSON, false) }

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?) = formatter.appendFields(builder, this, alternate, index)

    override fun age(unit: TimeUnit) = unit.convert(System.currentTimeMillis() - created, TimeUnit.MILLISECONDS)

    /**
     * created is not compared, so two readings with the same flags and descriptor are equal
     * however far apart they were taken.
     */
    override fun equals(other: Any?): Boolean = other is TerminalReadiness && ((this === other)
            || ready == other.ready
            && terminal == other.terminal
            && authenticated == other.authenticated
            && quarantined == other.quarantined
            && locked == other.locked
            && descriptor == other.descriptor)

    override fun hashCode() = Objects.hash(authenticated, configured, terminal, quarantined, locked, descriptor)

    override fun toString() = text

    /**
     * Turns false into null, so describe passes a value for locked only when it is true.
     */
    private fun Boolean.yes() = if (this) true else null

    /**
     * Keeps all field lists in one place: bundle, CSV and JSON share appendFields, while the two
     * text forms use formatNamed.
     */
    private class ReadinessFormatter {

        /**
         * The order of append calls here is the field order in every JSON, CSV and bundle output.
         */
        fun <T> appendFields(builder: OutputBuilder<T>, readiness: TerminalReadiness, alternate: Boolean, index: Int?) = builder
                .append("ready", readiness.ready)
                .append("authenticated", readiness.authenticated)
                .append("configured", readiness.configured)
                .append("terminal", readiness.terminal)
                .append("quarantined", readiness.quarantined)
                .append("locked", readiness.locked)
                .append("created", readiness.createdDate, alternate = alternate)
                .append("age", readiness.age())
                // -- descriptor
                .append("app", readiness.descriptor.app)
                .append("targetApp", readiness.descriptor.targetApp, alternate = alternate)

        fun describe(readiness: TerminalReadiness): String {

            // terminal is passed only when it is not FULL, and the text is flagged as an alert
            // whenever the reading is not ready.
            val os = arrayOf(
                    readiness.ready,
                    readiness.configured,
                    readiness.terminal.takeIf { it != ClientCompatibility.FULL },
                    readiness.authenticated,
                    readiness.quarantined,
                    readiness.run { locked.yes() },
                    readiness.descriptor.app,
                    readiness.descriptor.targetApp)

            return formatNamed(readiness, "Readiness", *os, alert = !readiness.ready)
        }

        /**
         * Keeps only ready and the two app names from the descriptor.
         */
        fun describeCompact(readiness: TerminalReadiness) = formatNamed(readiness, "Readiness", *arrayOf(
                readiness.ready,
                readiness.descriptor.app,
                readiness.descriptor.targetApp), alert = !readiness.ready)

        fun toBundle(readiness: TerminalReadiness, type: OutputType<PersistableBundle>, alternate: Boolean) = appendFields(BundleOutput(type), readiness, alternate, null).build()

        fun toText(readiness: TerminalReadiness, type: OutputType<String>, alternate: Boolean, index: Int?) = appendFields(CsvBuilder(type, index), readiness, alternate, index).build()

        fun toJson(readiness: TerminalReadiness, type: OutputType<out String?>, alternate: Boolean) = appendFields(JsonOutput(type), readiness, alternate, null).build()
    }

    companion object {
        /**
         * One formatter holding no state serves every instance.
         */
        private val formatter = ReadinessFormatter()
    }
}
