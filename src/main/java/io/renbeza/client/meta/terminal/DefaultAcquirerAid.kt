/*
 * Pairs an AID with a priority and a compatibility level, plus an acquirer terminal attached after
 * construction. Instances sort by priority, then by compatibility. Each output type in toOutput
 * goes to a companion helper. JSON, CSV and bundle output all build through one field list in
 * buildOutput.
 */
package io.renbeza.client.meta.terminal

import io.renbeza.client.delegate
import android.os.PersistableBundle
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.domain.AcquirerAid
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CallbackOutput
import io.renbeza.client.meta.dispatch.CsvBuilder
import io.renbeza.client.meta.dispatch.JsonOutput
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.localiseOutput
import io.renbeza.client.meta.dispatch.outputOrThrow
import io.renbeza.client.meta.dispatch.toJsonObject
import io.renbeza.client.meta.util.formatNamed
import kotlin.math.sign

class DefaultAcquirerAid(
    override val aid: AidImpl,
    override val priority: Int,
    override val compatibility: ClientCompatibility,
) : AcquirerAid, CallbackOutput {

    /**
     * Starts null and is set later. buildOutput and toDebugString dereference it with !!, so those
     * paths throw NullPointerException until it is set.
     */
    override var acquirerTerminal: AcquirerTerminalImpl? = null

    fun getAidDetails() = aid

    /**
     * With includeAcquirerTerminal false, two entries that differ only in their terminal still
     * match; equals passes true.
     */
    fun matches(other: Any?, includeAcquirerTerminal: Boolean): Boolean {
        if (other is DefaultAcquirerAid) {
            // the acquirer terminal is only compared when requested
            return (this === other) || (aid == other.aid && priority == other.priority && compatibility == other.compatibility && (!includeAcquirerTerminal || acquirerTerminal == other.acquirerTerminal))
        }
        return false
    }

    /**
     * Uses the sign of the priority difference, so priorities 7 and 2 give 1. A tie falls back to
     * compatibility's own ordering.
     */
    override fun compareTo(other: AcquirerAid): Int {
        return when (val delta = (priority - other.priority).sign) {
            // same priority: order by compatibility
            0 -> compatibility.compareTo(other.compatibility)
            else -> delta
        }
    }

    /**
     * Returns null when the AID cannot be extended. Otherwise it builds a copy with the same
     * priority and compatibility and carries the terminal over.
     */
    override fun extended(aid: String?) : AcquirerAid? {
        return this.aid.extended(aid)?.let {
            DefaultAcquirerAid(it, priority, compatibility).apply {
                acquirerTerminal = this@DefaultAcquirerAid.acquirerTerminal
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        return matches(other,true)
    }

    /**
     * Hashes only the AID string, so entries that differ only in priority, compatibility or
     * terminal share a hash bucket.
     */
    override fun hashCode(): Int {
        return aid.aid.hashCode()
    }

    override fun toString(): String {
        return describe(this)
    }

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?) = buildOutput(builder, this, alternate, index)

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T = when (type.delegate()) {
        OutputTypes.STRING -> (if (alternate) describe(this) else toDebugString(this)) as T
        OutputTypes.SHORT_STRING -> describe(this) as T
        OutputTypes.JSON -> formatText(this, type as OutputType<String>, alternate) as T
        OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag)) as T
        OutputTypes.CSV -> formatString(this, type as OutputType<String>, alternate, index) as T
        OutputTypes.BUNDLE -> toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
        else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
    }

    companion object {

        /**
         * Appends aid, processor, priority and compatibility in that order. The processor entry is
         * guarded by a condition that returns alternate, but its argument is read eagerly, so the
         * terminal must be set.
         */
        fun <T> buildOutput(builder: OutputBuilder<T>, acquirerAid: DefaultAcquirerAid, alternate: Boolean, index: Int? = null) = with(builder) {
            append("aid", acquirerAid.aid)
                .appendIf("processor", acquirerAid.acquirerTerminal!!.processor, false) { alternate }
                .append("priority", acquirerAid.priority)
                .append("compatibility", acquirerAid.compatibility)
        }

        /**
         * Sets the alert flag whenever compatibility is below FULL.
         */
        fun toDebugString(acquirerAid: DefaultAcquirerAid) = formatNamed(acquirerAid, "AcquirerAid", acquirerAid.aid, acquirerAid.acquirerTerminal!!.processor, acquirerAid.priority, acquirerAid.compatibility, alert = acquirerAid.compatibility != ClientCompatibility.FULL)

        fun toBundle(acquirerAid: DefaultAcquirerAid, type: OutputType<PersistableBundle>, alternate: Boolean) = buildOutput(BundleOutput(type), acquirerAid, alternate).build()

        /**
         * Priority 2 with FULL gives "2=" followed by the AID; any other compatibility adds a
         * trailing "*".
         */
        fun describe(acquirerAid: DefaultAcquirerAid) = acquirerAid.priority.toString() + '=' + acquirerAid.getAidDetails() + when (acquirerAid.compatibility) {
            ClientCompatibility.FULL -> ""
            else -> "*"
        }

        fun formatString(acquirerAid: DefaultAcquirerAid, type: OutputType<String>, alternate: Boolean, index: Int?) = buildOutput(CsvBuilder(type, index), acquirerAid, alternate, index).build()

        fun formatText(acquirerAid: DefaultAcquirerAid, type: OutputType<String>, alternate: Boolean) = buildOutput(JsonOutput(type), acquirerAid, alternate).build()

    }

}
