/*
 * Models one payment processor's acquirer terminal. It indexes the configured AIDs by AID string,
 * derives the fully compatible subset and an overall compatibility grade from them, and looks AIDs
 * up by exact key or by matching. toOutput sends each output request to a cached string, a brief
 * form or a companion builder, and Formatter2.describe is the one field list that all builders
 * share. The lazy values are derived from the configured map, computed once on first read and then
 * kept.
 */
package io.renbeza.client.meta.terminal

import io.renbeza.client.delegate
import io.renbeza.client.ifAvailable
import io.renbeza.client.notAvailable
import android.os.PersistableBundle

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.domain.AcquirerTerminal
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.meta.bundle.protocol21
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CallbackOutput
import io.renbeza.client.meta.dispatch.CsvBuilder
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.JsonOutput
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.localiseOutput
import io.renbeza.client.meta.dispatch.outputOrThrow
import io.renbeza.client.meta.dispatch.toJsonObject
import io.renbeza.client.meta.util.formatNamed

import java.util.Collections
import java.util.Locale
import java.util.Objects

class AcquirerTerminalImpl (

    private val protocol: ProtocolVersion,

    override val processor: PaymentProcessor,

    override val terminalId: String,

    acquirerTerminalId: String,

    override val acquirerStoreId: String,

    configuredApplicationIds: Collection<DefaultAcquirerAid>,

    override val loyaltyPolicy: ProcessorPolicy,

    override val refundPolicy: RefundPolicyImpl,

    override val cancellationPolicy: CancellationPolicy2,

    private val defaultTerminal: Boolean

) : AcquirerTerminal, CallbackOutput {



    /**
     * Passes the given acquirerTerminalId through terminalId.ifAvailable and falls back to
     * terminalId whenever that call yields null, so the property is never null.
     */
    override val acquirerTerminalId: String =
        terminalId.ifAvailable {
            acquirerTerminalId
        } ?: terminalId

    /**
     * Keys each configured entry by its aid.aid string in input order, and a later duplicate key
     * replaces an earlier one. The value lambda also points each entry's acquirerTerminal back at
     * this instance. The map is then wrapped read-only.
     */
    @Suppress("ConvertArgumentToSet")
    override val configuredApplicationIds: Map<String, DefaultAcquirerAid> =
        Collections.unmodifiableMap(

            configuredApplicationIds

                .associateBy({
                    it.aid.aid
                },{
                    it.acquirerTerminal = this
                    it
                })
        )

    /**
     * Holds only the configured entries whose compatibility is FULL, under the same keys but as
     * bare AidImpl values. It is built without locking on first read and then kept, so later
     * compatibility changes do not reach it.
     */
    override val supportedApplicationIds: Map<String, AidImpl> by lazy(LazyThreadSafetyMode.NONE) {

        @Suppress("NAME_SHADOWING")
        val configuredApplicationIds =
            this.configuredApplicationIds.values.filter { it.compatibility == ClientCompatibility.FULL }

        return@lazy Collections.unmodifiableMap(

            configuredApplicationIds
                .associateBy({
                    it.aid.aid
                },{
                    it.aid
                })

        )

    }

    /**
     * Checks run in order and the first match wins. A missing terminal or store id, or from
     * protocol21 on a missing acquirer terminal id, gives NONE before any AID is looked at.
     * Example: with 3 configured and 2 FULL, the count is 2 against a size of 3, so the result is
     * not FULL; the supported map then holds 2 entries, so the result is PARTIAL.
     */
    override val compatibility: ClientCompatibility by lazy(LazyThreadSafetyMode.NONE) {

        when {

            this.terminalId.notAvailable() ->
                ClientCompatibility.NONE

            this.acquirerStoreId.notAvailable() ->
                ClientCompatibility.NONE

            protocol >= protocol21 && this.acquirerTerminalId.notAvailable() ->
                ClientCompatibility.NONE

            // An empty configured map counts 0 FULL against a size of 0, so a terminal with valid
            // ids and no AIDs is FULL.
            this.configuredApplicationIds.values.asSequence()
                .filter { it.compatibility == ClientCompatibility.FULL }
                .count() == this.configuredApplicationIds.size
            ->
                ClientCompatibility.FULL

            (supportedApplicationIds.isNotEmpty()) ->
                ClientCompatibility.PARTIAL

            else ->
                ClientCompatibility.NONE
        }

    }



    /**
     * Cached detailed text, used by toString and by non-alternate STRING output.
     */
    val displayString: String by lazy(LazyThreadSafetyMode.NONE) {
        Formatter2.formatDetailed(this)
    }

    /**
     * Cached plain JSON, which toOutput uses only for a non-alternate, non-localised JSON request.
     */
    val jsonString: String by lazy(LazyThreadSafetyMode.NONE) {
        Formatter2.toJsonOutput(this, OutputTypes.JSON as OutputType<String>, false)
    }

    val isDefaultTerminal: Boolean
        get() = defaultTerminal



    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> {
        return Formatter2.describe(builder, this, alternate, index)
    }



    /**
     * Throws a FailureImpl with code 320 and detail 1017, listing the configured keys, when
     * configuredOrNull finds nothing.
     */
    override fun configured(aid: String) =
        configuredOrNull(aid) ?: throw FailureImpl(code = 320, detailedCode = 1017, message = "!configured: $aid != ${configuredApplicationIds.keys}").asFailureException()

    override fun configuredOrNull(aid: String): DefaultAcquirerAid? {

        if (aid != null) {

            // Trims the input and upper-cases it with Locale.ROOT, so " a0000000031010 " finds the
            // key A0000000031010.
            val aid2 = aid.trim().uppercase(Locale.ROOT)

            val match = configuredApplicationIds[aid2]

            if (match != null) {
                return match
            }

            // If there is no exact key, returns the first entry in map order whose
            // AidImpl.contains accepts the normalised string, or null if none does.
            return configuredApplicationIds.asSequence()
                .map { it.value }
                .firstOrNull { it.aid.contains(aid2) }

        }

        return null

    }

    override fun supported(aid: String) =
        supportedOrNull(aid) ?: throw FailureImpl(code = 320, detailedCode = 1017, message = "!supported: $aid != ${supportedApplicationIds.keys}").asFailureException()

    override fun supportedOrNull(aid: String): AidImpl? {

        if (aid != null) {

            val aid2 = aid.trim().uppercase(Locale.ROOT)

            val match = supportedApplicationIds[aid2]

            if (match != null) {
                return match
            }

            // If there is no exact key, asks each supported AidImpl.extended in map order. The
            // first non-null answer can be a new AidImpl for the requested string, so the result
            // need not be a value of the map.
            return supportedApplicationIds.values.asSequence()
                .mapNotNull {
                    it.extended(aid2)
                }
                .firstOrNull()

        }

        return null

    }

    /**
     * Iterates supported AIDs only, which skips configured entries that are not FULL.
     */
    override fun iterator() =
        supportedApplicationIds.values.iterator()



    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {

        return when (type.delegate()) {

            OutputTypes.STRING ->
                if (alternate) {
                    Formatter2.formatBrief(this)
                } else {
                    displayString
                }

            OutputTypes.SHORT_STRING ->
                Formatter2.formatBrief(this)

            OutputTypes.JSON ->
                if (alternate || type is LocalisedOutputType) {
                    Formatter2.toJsonOutput(this, type as OutputType<String>, alternate)
                } else {
                    jsonString
                }

            // Gets JSON text through a recursive call, using the type that localiseOutput builds
            // from JSON and the requested type. It then parses that text with toJsonObject.
            OutputTypes.JSON_OBJECT ->
                toJsonObject(toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag))

            OutputTypes.CSV ->
                Formatter2.toStringOutput(this, type as OutputType<String>, alternate, index)

            OutputTypes.BUNDLE ->
                Formatter2.toBundle(this, type as OutputType<PersistableBundle>, alternate)

            else ->
                outputOrThrow(type, this, alternate, index, logLevel, tag)

        } as T

    }

    override fun toString() =
        displayString

    /**
     * Compares the ids, processor, default flag, compatibility and cancellation policy, then the
     * configured entries pairwise in insertion order through matches(theirs, false). loyaltyPolicy
     * and refundPolicy are not compared.
     */
    override fun equals(other: Any?) = when {
        other !is AcquirerTerminalImpl ->
            false
        this === other ->
            true
        this.terminalId != other.terminalId
                || this.acquirerTerminalId != other.acquirerTerminalId
                || this.acquirerStoreId != other.acquirerStoreId
                || this.processor != other.processor
                || this.defaultTerminal != other.defaultTerminal
                || this.compatibility != other.compatibility
                || this.cancellationPolicy != other.cancellationPolicy
        ->
            false
        // This size check has to come before the zip, because zip stops at the shorter list and a
        // terminal with extra AIDs would otherwise pass.
        this.configuredApplicationIds.size != other.configuredApplicationIds.size ->
            false
        this.configuredApplicationIds.values
            .zip(other.configuredApplicationIds.values)
            .any { (mine, theirs) -> !mine.matches(theirs, false) }
        ->
            false
        else ->
            true
    }

    /**
     * Hashes only fields that equals also compares, so equal terminals hash alike.
     */
    override fun hashCode() =
        Objects.hash(processor, terminalId, acquirerTerminalId)




    /** Formatting the Acquirer Terminal object. */
    companion object Formatter2 {


        // supportedApplicationIds is written only when its size differs from the configured map,
        // which happens exactly when some configured AID is not FULL. The default flag is written
        // only when it is true.
        fun <T> describe(builder: OutputBuilder<T>, acquirerTerminal: AcquirerTerminalImpl, alternate: Boolean, index: Int?) =
            builder
                .append("processor", acquirerTerminal.processor)
                .append("terminalId", acquirerTerminal.terminalId)
                .append("acquirerTerminalId", acquirerTerminal.acquirerTerminalId)
                .append("acquirerStoreId", acquirerTerminal.acquirerStoreId)
                .append("configuredApplicationIds", acquirerTerminal.configuredApplicationIds)
                .appendIf("supportedApplicationIds", acquirerTerminal.supportedApplicationIds) { it.size != acquirerTerminal.configuredApplicationIds.size }
                .append("loyaltyPolicy", acquirerTerminal.loyaltyPolicy)
                .append("refundPolicy", acquirerTerminal.refundPolicy)
                .append("cancellationPolicy", acquirerTerminal.cancellationPolicy)
                .append("compatibility", acquirerTerminal.compatibility)
                .append("derived", acquirerTerminal.derived)
                .appendIf("default", acquirerTerminal.defaultTerminal) { it }




        // Gives the processor and the three ids, with alert set when compatibility is NONE.
        fun formatBrief(acquirerTerminal: AcquirerTerminalImpl): String {

            return formatNamed(
                acquirerTerminal, "AcquirerTerminal", *arrayOf(
                    acquirerTerminal.processor,
                    acquirerTerminal.terminalId,
                    acquirerTerminal.acquirerTerminalId,
                    acquirerTerminal.acquirerStoreId
                ), alert = acquirerTerminal.compatibility == ClientCompatibility.NONE
            )

        }

        // Adds the default flag, passed as true or null and never as false, along with the
        // supported AIDs and the three policies.
        fun formatDetailed(acquirerTerminal: AcquirerTerminalImpl): String {

            return formatNamed(
                acquirerTerminal, "AcquirerTerminal", *arrayOf(
                    acquirerTerminal.processor,
                    if (acquirerTerminal.defaultTerminal) true else null,
                    acquirerTerminal.terminalId,
                    acquirerTerminal.acquirerTerminalId,
                    acquirerTerminal.acquirerStoreId,
                    acquirerTerminal.supportedApplicationIds,
                    acquirerTerminal.loyaltyPolicy,
                    acquirerTerminal.refundPolicy,
                    acquirerTerminal.cancellationPolicy
                ), alert = acquirerTerminal.compatibility == ClientCompatibility.NONE
            )

        }





        // Creates a fresh builder on each call and fills it through describe. Only the CSV path
        // passes an index along.
        fun toBundle(acquirerTerminal: AcquirerTerminalImpl, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle {
            return describe(BundleOutput(type), acquirerTerminal, alternate, null).build()
        }

        fun toStringOutput(acquirerTerminal: AcquirerTerminalImpl, type: OutputType<String>, alternate: Boolean, index: Int?): String {
            return describe(CsvBuilder(type, index), acquirerTerminal, alternate, index).build()
        }

        fun toJsonOutput(acquirerTerminal: AcquirerTerminalImpl, type: OutputType<String>, alternate: Boolean): String {
            return describe(JsonOutput(type), acquirerTerminal, alternate, null).build()
        }

    }

}
