/*
 * Holds one snapshot of what a connected app and its terminal can do, and answers queries about
 * it. The constructor copies the passed collections into read-only sets that keep insertion order.
 * It also builds a per-action compatibility table from the descriptor version, applies any
 * supplied overrides on top, and reduces that table to one overall compatibility. Terminal-derived
 * values such as the acquirer, currencies and cancellation interval are read through the optional
 * terminal, with fixed fallbacks when it is absent. Readiness is cached and rebuilt when the
 * quarantine state flips or resetTimestamp clears it, and the private companion renders the object
 * as text, JSON, CSV or a bundle through one shared field sequence.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.defaultLocale
import io.renbeza.client.delegate
import android.os.PersistableBundle

import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Descriptor
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.Privilege
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.GetStores
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Terminal
import io.renbeza.client.domain.TippingVariant
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction

import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.terminal.ConfiguredTerminal
import io.renbeza.client.meta.terminal.DefaultAcquirer
import io.renbeza.client.meta.terminal.Store2
import io.renbeza.client.meta.util.formatNamed
import io.renbeza.client.meta.util.versionOf

import java.util.ArrayList
import java.util.Collections
import java.util.Currency
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale

/** Default implementation of the [Capabilities] interface. */
class RenbezaCapabilities internal constructor(
    private val client: RenbezaClient,
    private val id: String,
    override val partnerId: String,
    private val protocol: ProtocolVersion,
    private val localDescriptor: ActionDescriptor,
    override val authenticated: Boolean?,
    override val locked: Boolean?,
    override val terminal: ConfiguredTerminal?,
    override val paymentServiceProvider: PaymentServiceProvider?,
    private val defaulted: Int,
    privileges: Collection<Privilege>,
    defaultScheme: Scheme? = null,
    supportedSchemes: Collection<Scheme>,
    supportedLocales: Collection<Locale>,
    supportedTippingVariants: Collection<TippingVariant>,
    supportedLocalisedTextIds: Set<Int>,
    supportedActions: Map<Class<out Action<*>>, ClientCompatibility>?
) : Capabilities {

    override val descriptor: Descriptor get() = localDescriptor

    /**
     * Each set is copied into a LinkedHashSet, so duplicates collapse, the caller's order is kept,
     * and later changes to the caller's collection do not reach this object; the unmodifiable
     * wrapper rejects writes.
     */
    override val privileges: Set<Privilege> = Collections.unmodifiableSet(LinkedHashSet(privileges))
    override val supportedSchemes: Set<Scheme> = Collections.unmodifiableSet(LinkedHashSet(supportedSchemes))
    override val supportedLocales: Set<Locale> = Collections.unmodifiableSet(LinkedHashSet(supportedLocales))
    override val supportedTippingVariants: Set<TippingVariant> = Collections.unmodifiableSet(LinkedHashSet(supportedTippingVariants))
    override val supportedLocalisedTextIds: Set<Int> = Collections.unmodifiableSet(LinkedHashSet(supportedLocalisedTextIds))

    /**
     * Computed once on first read of acquirer, with no synchronisation. A null terminal or null
     * acquirerTerminals gives null, and so does an empty list.
     */
    private val acquirerLazy = lazy(LazyThreadSafetyMode.NONE) {
        terminal?.acquirerTerminals?.let {
            when (it.size) {
                0 -> null
                1 -> {
                    val term = it.first()
                    // With exactly one acquirer terminal, its terminal and store ids are used, and
                    // "N/A" replaces either id when it is null.
                    DefaultAcquirer(term.processor, null, term.acquirerTerminalId ?: "N/A", term.acquirerStoreId ?: "N/A", "N/A")
                }
                else -> {
                    // Several acquirer terminals: prefer the default one, and leave the terminal id out
                    val term = it.firstOrNull { it.isDefaultTerminal } ?: it.first()
                    // Here the terminal id is always "N/A", even if the chosen entry has one. Only
                    // the store id and processor come from the entry.
                    DefaultAcquirer(term.processor, null, "N/A", term.acquirerStoreId ?: "N/A", "N/A")
                }
            }
        }
    }

    /**
     * The parameter is checked against the supportedSchemes constructor parameter, so a default
     * that is not among the supported schemes becomes null rather than exposing an unsupported
     * scheme.
     */
    override val defaultScheme = if (defaultScheme in supportedSchemes) defaultScheme else null

    /**
     * Holds the construction time until resetTimestamp replaces it. It takes no part in equals or
     * hashCode.
     */
    private var timestamp = System.currentTimeMillis()

    /**
     * Inside this initializer, supportedActions names the constructor parameter, not this
     * property. The defaults below are written first and putAll then lets caller entries overwrite
     * them, so a null parameter leaves only the defaults.
     */
    override val supportedActions: Map<Class<out Action<*>>, ClientCompatibility> = LinkedHashMap<Class<out Action<*>>,
            ClientCompatibility>().also { map ->
        // An app version that cannot be parsed counts as the oldest one.
        val version = localDescriptor.version ?: versionOf(0, 0, 0)

        // Some actions are only fully supported from a given descriptor version
        val c =
            if (version >= ProtocolVersions.fullPaymentVersion) ClientCompatibility.FULL else ClientCompatibility.PARTIAL
        // Payment and loyalty share one flag: FULL from fullPaymentVersion upward, PARTIAL below
        // it.
        map[PaymentTransaction::class.java] = c
        map[LoyaltyTransaction::class.java] = c

        // This test is strict: a version equal to fullGetTransactionsVersion still yields PARTIAL,
        // and only newer versions get FULL.
        map[GetTransactions::class.java] =
            if (version > ProtocolVersions.fullGetTransactionsVersion) ClientCompatibility.FULL else ClientCompatibility.PARTIAL

        // These actions are FULL at every version unless an override entry replaces them.
        val f = ClientCompatibility.FULL
        map[RefundTransaction::class.java] = f
        map[GetTransaction::class.java] = f
        map[GetReceipt::class.java] = f
        map[GetBatches::class.java] = f
        map[CancelTransaction::class.java] = f
        map[ProcessPendingTransaction::class.java] = f

        // Below releaseVersion this is NONE, so contains(ReleaseRenbeza) returns false.
        map[ReleaseRenbeza::class.java] =
            if (version >= ProtocolVersions.releaseVersion) f else ClientCompatibility.NONE

        // GetStore, GetStores, ConfigureRenbeza and LaunchRenbeza share the same storeVersion
        // threshold.
        map[GetStore::class.java] =
            if (version >= ProtocolVersions.storeVersion) f else ClientCompatibility.PARTIAL
        // Same storeVersion rule as GetStore: FULL at or above it, PARTIAL below.
        map[GetStores::class.java] =
            if (version >= ProtocolVersions.storeVersion) f else ClientCompatibility.PARTIAL
        map[ConfigureRenbeza::class.java] =
            if (version >= ProtocolVersions.storeVersion) f else ClientCompatibility.PARTIAL
        map[LaunchRenbeza::class.java] =
            if (version >= ProtocolVersions.storeVersion) f else ClientCompatibility.PARTIAL
        // Runtime, capability, key and login or configure actions are FULL regardless of version.
        map[GetRuntime::class.java] = f
        map[GetCapabilities::class.java] = f
        map[GetRenbezaKey::class.java] = f
        map[LoginRenbeza::class.java] = f
        map[LoginAtRenbeza::class.java] = f
        map[ConfigureAtRenbeza::class.java] = f

        // Overrides may set any action to NONE, which makes contains(action) false for it and can
        // pull the overall compatibility down to NONE.
        supportedActions?.also { map.putAll(it) }
    }

    /**
     * The explicit this selects the merged property rather than the constructor parameter of the
     * same name.
     */
    override val compatibility = with(this.supportedActions.values) {
        when {
            // Rules apply in order. If every value is FULL the result is FULL, otherwise any
            // PARTIAL makes it PARTIAL, otherwise NONE. For example, {FULL, NONE} yields NONE
            // while {FULL, PARTIAL, NONE} yields PARTIAL.
            all { it == ClientCompatibility.FULL } -> ClientCompatibility.FULL
            any { it == ClientCompatibility.PARTIAL } -> ClientCompatibility.PARTIAL
            else -> ClientCompatibility.NONE
        }
    }

    /**
     * Zero flags mean no defaulted capabilities. equals compares this boolean, not the raw flag
     * value.
     */
    private val unrestricted = defaulted == 0

    /**
     * PUBLICATION mode may run the formatter on several threads at once, but only the first
     * finished value is kept and then reused by toString and STRING output.
     */
    private val textLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
        Formatter2.summary(this)
    }

    /**
     * Cached JSON for plain, non-localised, non-alternate requests only. Other JSON requests are
     * formatted afresh.
     */
    private val jsonLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
        Formatter2.jsonText(this, OutputTypes.JSON, false)
    }

    /**
     * Volatile so a readiness rebuilt on one thread is seen by others. Two racing readers may both
     * rebuild, which only repeats the work.
     */
    @Volatile
    private var cachedReadiness: TerminalReadiness? = null

    /**
     * A null privilege is never contained.
     */
    override fun contains(privilege: Privilege?): Boolean = privilege != null && privilege in privileges

    /**
     * An action is contained only when it has an entry and that entry is not NONE; PARTIAL counts
     * as contained.
     */
    override fun contains(action: Class<out Action<*>>?): Boolean {
        val compatibility = action?.let { supportedActions[it] }
        return compatibility != null && compatibility != ClientCompatibility.NONE
    }

    /**
     * The type check comes first, so a null or foreign object is unequal before any field is read.
     * hashCode uses only id, which stays consistent because equal objects must share id.
     */
    override fun equals(other: Any?): Boolean = when {
        other !is RenbezaCapabilities -> false
        this === other -> true
        else -> id == other.id &&
            partnerId == other.partnerId &&
            unrestricted == other.unrestricted &&
            descriptor == other.descriptor &&
            target == other.target &&
            readiness == other.readiness &&
            paymentServiceProvider == other.paymentServiceProvider &&
            defaultScheme == other.defaultScheme &&
            privileges == other.privileges &&
            terminal == other.terminal &&
            supportedActions == other.supportedActions &&
            supportedSchemes == other.supportedSchemes &&
            supportedLocales == other.supportedLocales &&
            supportedLocalisedTextIds == other.supportedLocalisedTextIds &&
            supportedTippingVariants == other.supportedTippingVariants
    }

    /**
     * NO_SCHEME is returned for its id even though it may not be in supportedSchemes. Any other id
     * that matches no supported scheme returns null.
     */
    override fun get(schemeId: Int?): Scheme? {
        return when (schemeId) {
            null -> null
            Scheme.NO_SCHEME.id -> Scheme.NO_SCHEME
            else -> supportedSchemes.firstOrNull { it.id == schemeId }
        }
    }

    /**
     * Falls back to 600000L when there is no terminal or no cancellation policy.
     */
    override val cancellationInterval: Long get() {
        return terminal?.cancellationPolicy?.interval ?: 600000L
    }


    /**
     * An empty map or set, never null, is returned when the terminal or its data is missing.
     */
    override val supportedApplicationIds: Map<String, Aid> get() {
        return terminal?.supportedApplicationIds ?: emptyMap()
    }

    override val supportedCurrencies: Set<Currency> get() {
        return terminal?.supportedCurrencies ?: emptySet()
    }

    override val targetApp: RenbezaTargetApp get() = localDescriptor.targetApp


    override val terminalConfigId: String? get() = terminal?.configId

    /**
     * Reading readiness also calls QuarantineManager.expiry() each time, so quarantine changes are
     * picked up without outside notice.
     */
    override val readiness: TerminalReadiness get() {
        var cached = cachedReadiness
        val quarantined = QuarantineManager.expiry() != null
        // Rebuilt when not cached yet or when the quarantine state has changed since
        if (cached == null || cached.quarantined != quarantined) {
            // Null authenticated, locked or terminal ready count as false, and a missing terminal
            // compatibility counts as NONE. For example, authenticated=null with locked=true gives
            // au=false and lo=true.
            val au = authenticated == true
            val ready = terminal?.ready == true
            val comp = terminal?.compatibility ?: ClientCompatibility.NONE
            val lo = locked == true
            cached = TerminalReadiness(au, ready, comp, quarantined, lo, localDescriptor)
            cachedReadiness = cached
        }
        return cached
    }

    override val store: Store2? get() = terminal?.store

    /**
     * Clearing the cache forces the next readiness read to rebuild from the current quarantine
     * state.
     */
    internal fun resetTimestamp(time: Long) {
        cachedReadiness = null
        timestamp = time
    }

    /**
     * True only when every bit of capability is set in the flags. For example, defaulted=0b101
     * with capability 0b100 gives true, but capability 0b110 gives (0b101 and 0b110)=0b100, which
     * differs, so false. Zero on either side always gives false.
     */
    internal fun hasCapability(capability: Int): Boolean {
        return defaulted != 0 && capability != 0 &&
                (defaulted and capability) == capability
    }

    override val acquirer: DefaultAcquirer? get() = acquirerLazy.value

    /**
     * Exact negation of hasCapability: zero flags or a zero capability always count as lacking.
     */
    internal fun lacksCapability(capability: Int): Boolean {
        return defaulted == 0 || capability == 0 ||
                (defaulted and capability) != capability
    }

    internal fun getClient() = client

    internal fun getCapabilityFlags() = defaulted

    internal fun getLocalDescriptor() = localDescriptor

    internal fun getJson() = jsonLazy.value

    internal fun getId2() = id
    override fun hashCode() = id.hashCode()
    internal fun getProtocol(): ProtocolVersion = protocol
    internal fun getText() = textLazy.value
    internal fun getTerminalConfig(): ConfiguredTerminal? = terminal
    internal fun getTimestamp(): Long = timestamp
    internal fun isUnrestricted(): Boolean = unrestricted

    override fun <T> toOutput(
        type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?,
        tag: String?
    ): T {
        // The switch works on the delegate type, so wrapped or localised output types route to the
        // same branch as their base type.
        return when (type.delegate()) {
            // The non-alternate form reuses the cached summary, while alternate uses the shorter
            // describe text.
            OutputTypes.STRING -> if (!alternate) getText() as T else Formatter2.describe(this) as T
            OutputTypes.SHORT_STRING -> Formatter2.describe(this) as T
            OutputTypes.JSON -> if (type is LocalisedOutputType<*>) {
                Formatter2.jsonText(this, type as OutputType<String>, alternate) as T
            } else {
                getJson() as T
            }
            // Recurses with a JSON type localised like the requested one, then converts that JSON
            // string into an object.
            OutputTypes.JSON_OBJECT -> toJsonObject(
                this.toOutput(
                    localiseOutput(OutputTypes.JSON, type),
                    alternate, index, logLevel, tag
                )
            ) as T
            OutputTypes.CSV -> Formatter2.text(this, type as OutputType<String>, alternate, index) as T
            OutputTypes.BUNDLE -> Formatter2.bundle(this, type as OutputType<PersistableBundle>, alternate) as T
            else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
        }
    }

    /**
     * Returns the same cached summary as non-alternate STRING output.
     */
    override fun toString(): String = getText()

    private companion object Formatter2 {

        // The append order here sets the field order for every bundle, JSON and CSV form.
        // Readiness is read through the property, so rendering may rebuild the cache.
        fun <T : Any> appendFields(
            builder: OutputBuilder<T>,
            capabilities: RenbezaCapabilities,
            alternate: Boolean, index: Int?
        ) = builder
            .append("partnerId", capabilities.partnerId, false)
            .append("id", capabilities.id)
            .append("compatibility", capabilities.compatibility)
            .append("descriptor", capabilities.descriptor, alternate = alternate)
            .append("target", capabilities.target)
            .append("readiness", capabilities.readiness, alternate = alternate)
            .append("terminal", capabilities.terminal, alternate = alternate)
            .append("paymentServiceProvider", capabilities.paymentServiceProvider, false, alternate)
            .append("defaultScheme", capabilities.defaultScheme, alternate = alternate)
            .append("defaultLocale", capabilities.defaultLocale(), false)
            .append("supportedActions", capabilities.supportedActions, alternate = alternate)
            .append("supportedSchemes", capabilities.supportedSchemes, alternate = alternate)
            .append("supportedLocales", capabilities.supportedLocales, alternate = alternate)
            .append("supportedLocalisedTextIds", capabilities.supportedLocalisedTextIds, alternate = alternate)
            .append("supportedTippingVariants", capabilities.supportedTippingVariants, alternate = alternate)
            .append("privileges", capabilities.privileges, alternate = alternate)


        // index is passed as null here and in jsonText; only CSV output uses it.
        fun bundle(capabilities: RenbezaCapabilities, type: OutputType<PersistableBundle>, alternate: Boolean) =
            appendFields(BundleOutput(type), capabilities, alternate, null).build()

        fun jsonText(
            capabilities: RenbezaCapabilities,
            type: OutputType<out String?>,
            alternate: Boolean
        ) = appendFields(JsonOutput(type), capabilities, alternate, null).build()


        // index reaches both the CSV builder and appendFields.
        fun text(
            capabilities: RenbezaCapabilities,
            type: OutputType<String>,
            alternate: Boolean,
            index: Int?
        ) = appendFields(CsvBuilder(type, index), capabilities, alternate, index).build()


        /** Actions that are not fully supported, as `name:messageId=compatibility`, or `null` if none. */
        fun supportedActionList(capabilities: RenbezaCapabilities): List<String>? = capabilities.supportedActions
            .filterValues { it != ClientCompatibility.FULL }
            .let { actions ->
                actions.mapTo(ArrayList(actions.size)) {
                    "${it.key.name}${capabilities.getClient().clientManager.actionFor(it.key)?.messageId?.let { ":$it" } ?: "?" }=${it.value}"
                }
            }
            .takeIf { it.isNotEmpty() }


        /** Textual describe representation of the specified [Capabilities]. */
        fun describe(capabilities: RenbezaCapabilities) = formatNamed(capabilities,
            "Capabilities",
            *arrayOf<Any?>(
                capabilities.descriptor.app,
                capabilities.getLocalDescriptor().versionName,
                capabilities.target,
                capabilities.partnerId,
                capabilities.id,
                capabilities.readiness,
                capabilities.terminal,
                supportedActionList(capabilities)
            ),
            alert = capabilities.defaulted != 0
        )

        /** Textual summary representation of the specified [Capabilities]. */
        fun summary(
            capabilities: RenbezaCapabilities
        ) = formatNamed(capabilities,
            "Capabilities",
            *arrayOf<Any?>(
                capabilities.getLocalDescriptor().app,
                capabilities.getLocalDescriptor().sdkVersion,
                capabilities.target,
                capabilities.partnerId,
                capabilities.getId2(),
                capabilities.readiness,
                capabilities.getTerminalConfig(),
                capabilities.privileges,
                supportedActionList(capabilities),
                capabilities.supportedLocalisedTextIds
                    .takeIf { it.isNotEmpty() },
                capabilities.supportedTippingVariants
                    .takeIf { it.isNotEmpty() },
                capabilities.getCapabilityFlags()
                    .takeIf { it != 0 }
                    ?.let { "d:${Integer.toBinaryString(it).padStart(9, '0')}" }
            ),
            alert = capabilities.getCapabilityFlags() != 0
        )
    }

}
