package io.renbeza.client.meta.terminal

import io.renbeza.client.available
import io.renbeza.client.delegate
import io.renbeza.client.domain.defaultCurrency
import io.renbeza.client.domain.processors
import android.os.PersistableBundle
import android.util.Log
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Terminal
import io.renbeza.client.meta.bundle.protocol20
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CallbackOutput
import io.renbeza.client.meta.dispatch.ClientRegistry
import io.renbeza.client.meta.dispatch.CsvBuilder
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.JsonOutput
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.localiseOutput
import io.renbeza.client.meta.dispatch.outputOrThrow
import io.renbeza.client.meta.dispatch.toJsonObject
import io.renbeza.client.meta.util.formatNamed
import java.util.Collections
import java.util.Currency
import java.util.Date
import java.util.LinkedHashSet
import kotlin.LazyThreadSafetyMode

/**
 * Terminal configuration assembled from acquirer terminals. Most derived views (aid maps,
 * policies, compatibility, text) are computed lazily on first read and then cached. The
 * per-processor and per-aid lookups scan acquirerTerminalsSet in its order, so the default
 * acquirer terminal is checked first.
 */
@Suppress("UNCHECKED_CAST")
class ConfiguredTerminal(private val protocol: ProtocolVersion, override val configId: String, fullyConfigured: Boolean,
                         override val partnerId: String, override val store: Store2,
                         supportedCurrencies: Collection<Currency>, acquirerTerminals: Collection<AcquirerTerminalImpl>,
                         override val created: Long? = null, override val changed: Long? = null): Terminal, CallbackOutput {

    /**
     * Upper bound for compatibility. The lazy value below is passed through coerceAtMost with
     * this, so it never ranks above it in ClientCompatibility's ordering.
     */
    private val initialCompatibility = if (fullyConfigured) ClientCompatibility.FULL else ClientCompatibility.PARTIAL

    /**
     * Unmodifiable and ordered. It is set once in init from buildAcquirerTerminals, and every
     * lookup and aggregate in this class reads it rather than the constructor argument.
     */
    val acquirerTerminalsSet: Set<AcquirerTerminalImpl>

    /**
     * Date(Long) reads the value as milliseconds since the epoch. A null timestamp stays null here
     * and in changedDate.
     */
    val createdDate: Date? by lazy(LazyThreadSafetyMode.NONE) { if (created != null) Date(created) else null }

    val changedDate: Date? by lazy(LazyThreadSafetyMode.NONE) { if (changed != null) Date(changed) else null }

    /**
     * Collects the non-null terminal ids: none gives null, exactly one gives that id, and two or
     * more throw. For example, ids A and B make reading id fail. A lazy initializer that throws
     * stays uninitialised, so every later read throws again.
     */
    private val terminalIds by /* deprecated */ lazy(LazyThreadSafetyMode.NONE) {
        val terminalIds = this.acquirerTerminals.mapNotNull { it.terminalId }
        if (terminalIds.isNotEmpty()) if (terminalIds.size == 1) terminalIds.first()
            else throw FailureImpl.fromReason(UnsupportedOperationException("deprecated: use AcquirerTerminal.terminalId")).asFailureException()
        else null
    }

    /**
     * Keeps the supplied currencies in their given order, with duplicates removed, plus the store
     * country's currency.
     */
    private val supportedCurrencySet: Set<Currency>

    init {
        // Assigned here rather than in a lazy block. The lazy properties below read it only on
        // first access, after init has run.
        acquirerTerminalsSet = buildAcquirerTerminals(acquirerTerminals)
        // LinkedHashSet keeps the input order, and the store currency is added at the end only
        // when absent. For example, [EUR, USD] with a GBP store gives [EUR, USD, GBP], while a USD
        // store leaves [EUR, USD].
        supportedCurrencySet = Collections.unmodifiableSet(LinkedHashSet(supportedCurrencies).apply {
            store.country.currency().also {
                if (!contains(it)) add(it)
            } })
    }

    /**
     * NONE when no aid is fully supported. FULL when every acquirer terminal is FULL, else
     * PARTIAL. An empty terminal set gives NONE, because supportedApplicationIds is then empty,
     * before all{} (true on empty) is reached.
     */
    override val compatibility: ClientCompatibility by lazy(LazyThreadSafetyMode.NONE) {
        (if (supportedApplicationIds.isEmpty()) ClientCompatibility.NONE
                else if (acquirerTerminalsSet.all { it.compatibility == ClientCompatibility.FULL }) ClientCompatibility.FULL
                else ClientCompatibility.PARTIAL)
            .coerceAtMost(initialCompatibility) }

    /**
     * Groups the configured aids of all acquirer terminals by aid string and keeps one per group
     * via pickApplicationFor. The map keeps the sort order of the chosen entries, since toMap
     * preserves list order.
     */
    override val configuredApplicationIds: Map<String, DefaultAcquirerAid> by lazy(LazyThreadSafetyMode.NONE) {
        acquirerTerminalsSet
            .flatMap { it.configuredApplicationIds.values }
            .groupBy { it.aid.aid }
            .map { (it.key to pickApplicationFor(it.value)) }
            .sortedBy { it.second }
            .toMap() }

    /**
     * Only FULL entries are kept. associate lets a later entry overwrite an earlier one with the
     * same key, so when two terminals fully support one aid string, the one last in sort order
     * wins.
     */
    override val supportedApplicationIds: Map<String, AidImpl> by lazy(LazyThreadSafetyMode.NONE) {
        acquirerTerminalsSet
            .flatMap { it.configuredApplicationIds.values }
            .filter { it.compatibility == ClientCompatibility.FULL }
            .sorted()
            .toSet()
            .associate { it.aid.aid to it.aid } }

    /**
     * These aggregates combine all acquirer terminals. The overloads taking a processor below
     * return one matching terminal's own policy instead.
     */
    override val loyaltyPolicy:        ProcessorPolicy?         by lazy(LazyThreadSafetyMode.NONE) { acquirerTerminalsSet.aggregateSupport() }
    override val refundPolicy:         RefundPolicyImpl?        by lazy(LazyThreadSafetyMode.NONE) { acquirerTerminalsSet.aggregateLinked() }
    override val cancellationPolicy:   CancellationPolicy2      by lazy(LazyThreadSafetyMode.NONE) { acquirerTerminalsSet.aggregateLimits() }

    /**
     * Both strings are cached on first use. toString returns description. toOutput reuses
     * jsonDescription only for non-alternate, non-localised JSON.
     */
    private val description:         String by lazy(LazyThreadSafetyMode.NONE) { TerminalFormatter.toDescription(this) }
    private val jsonDescription:     String by lazy(LazyThreadSafetyMode.NONE) { TerminalFormatter.toJson(this, OutputTypes.JSON as OutputType<String>, false) }

    // The default acquirer terminal is placed first.
    private fun buildAcquirerTerminals(acquirerTerminals: Collection<AcquirerTerminalImpl>): Set<AcquirerTerminalImpl> {
        // Only the first terminal flagged as default is moved to the front.
        val defaultTerminal = acquirerTerminals.firstOrNull { it.isDefaultTerminal }
        // With no terminals, no default, or the default already first, toSet keeps the input order
        // unchanged.
        return Collections.unmodifiableSet(if (acquirerTerminals.isEmpty() || defaultTerminal == null || defaultTerminal == acquirerTerminals.first()) acquirerTerminals.toSet() else {
            // Rebuilds the set as the default first, then the rest in input order. For example,
            // [A, B(default), C(default)] becomes [B, A, C], with a warning logged for C, which is
            // kept.
            LinkedHashSet<AcquirerTerminalImpl>().apply {
                add(defaultTerminal)
                acquirerTerminals.forEach { acquirerTerminal ->
                    if (acquirerTerminal != defaultTerminal) {
                        if (acquirerTerminal.isDefaultTerminal) {
                            val log = ClientRegistry.currentClient?.log
                            if (log != null && log.isLoggable(Log.WARN)) {
                                // toLogMessage may return null, in which case nothing is logged.
                                val event = log.toLogMessage("Multiple default acquirer terminals: %s: %s !~ %s", configId, acquirerTerminal,
                                        defaultTerminal)
                                if (event != null) log.log(log.tag, Log.WARN, event)
                            }
                        }
                        add(acquirerTerminal)
                    }
                }
            }
        })
    }

    // Prefers the first fully compatible aid in sort order, else the first one.
    private fun pickApplicationFor(aids: List<DefaultAcquirerAid>): DefaultAcquirerAid {
        // A single candidate is returned without sorting or logging. groupBy never yields an empty
        // list, so first() below always has an element.
        if (aids.size == 1) return aids.first()
        val sorted = aids.sorted()
        // For example, [X partial, Y full] picks Y even if X sorts first. Any group of two or more
        // is logged at ERROR with all candidates.
        val aid = sorted.firstOrNull { it.compatibility == ClientCompatibility.FULL } ?: sorted.first()
        val log = ClientRegistry.currentClient?.log
        if (log != null && log.isLoggable(Log.ERROR)) {
            val event = log.toLogMessage("Multiple acquirer terminals with same supported aid, using: %s !~ %s", aid, sorted)
            if (event != null) log.log(log.tag, Log.ERROR, event)
        }
        return aid
    }

    override val acquirerTerminals: Set<AcquirerTerminalImpl>
        get() = acquirerTerminalsSet

    /** Deprecated: use AcquirerTerminal.terminalId. */
    override val id: String? get() = terminalIds

    /**
     * A processor is reported only for exactly one acquirer terminal. Otherwise it is null, which
     * makes derived true.
     */
    override val processor: PaymentProcessor? get() = if (acquirerTerminalsSet.size == 1) acquirerTerminalsSet.first().processor else null
    /**
     * Protocols before protocol20 skip the configId check. Every protocol still requires
     * compatibility other than NONE.
     */
    override val ready: Boolean get() = (protocol < protocol20 || configId.available()) && compatibility != ClientCompatibility.NONE
    override val derived: Boolean get() = processor == null

    override val supportedCurrencies: Set<Currency> get() = supportedCurrencySet

    /**
     * A null processor, or no terminal with that processor, gives null here, and an empty map in
     * the two aid-map overloads.
     */
    override fun loyaltyPolicy(processor: PaymentProcessor?): ProcessorPolicy? =
        acquirerTerminal(processor)?.loyaltyPolicy

    override fun cancellationPolicy(processor: PaymentProcessor?): CancellationPolicy2? =
        acquirerTerminal(processor)?.cancellationPolicy

    override fun refundPolicy(processor: PaymentProcessor?): RefundPolicyImpl? =
        acquirerTerminal(processor)?.refundPolicy

    override fun configuredApplicationIds(processor: PaymentProcessor?): Map<String, DefaultAcquirerAid> =
        acquirerTerminal(processor)?.configuredApplicationIds.orEmpty()

    override fun supportedApplicationIds(processor: PaymentProcessor?): Map<String, AidImpl> =
        acquirerTerminal(processor)?.supportedApplicationIds.orEmpty()

    /**
     * Each aid is mapped to the terminal that configures it. Unconfigured aids are dropped, and
     * repeats stay in the list passed to aggregateSupport.
     */
    fun loyaltyPolicyForAids(applicationIds: Collection<AidImpl>): ProcessorPolicy? =
        applicationIds.mapNotNull { acquirerTerminal(it.aid) }.aggregateSupport()

    /**
     * The first match in set order wins, so the default terminal is preferred when two share a
     * processor.
     */
    override fun acquirerTerminal(processor: PaymentProcessor?): AcquirerTerminalImpl? {
        if (processor == null) return null
        acquirerTerminalsSet.forEach { if (it.processor == processor) return it }
        return null
    }

    override fun acquirerTerminal(aid: String): AcquirerTerminalImpl? =
        configuredOrNull(aid)?.acquirerTerminal

    /**
     * supported uses the same failure codes. The message lists the keys that are known.
     */
    override fun configured(aid: String): DefaultAcquirerAid =
        configuredOrNull(aid) ?: throw FailureImpl(code = 320, detailedCode = 1016, message = "!configured: $aid != ${configuredApplicationIds.keys}").asFailureException()

    /**
     * Returns the first terminal's entry in set order. This can differ from the entry chosen for
     * configuredApplicationIds, which prefers the first FULL one in sort order.
     */
    override fun configuredOrNull(aid: String): DefaultAcquirerAid? {
        acquirerTerminalsSet.forEach {
            it.configuredOrNull(aid)?.let { return it } }
        return null
    }

    override fun supported(aid: String): AidImpl =
        supportedOrNull(aid) ?: throw FailureImpl(code = 320, detailedCode = 1016, message = "!supported: $aid != ${supportedApplicationIds.keys}").asFailureException()

    /**
     * Returns the first terminal's entry in set order, whereas supportedApplicationIds keeps the
     * last one in sort order.
     */
    override fun supportedOrNull(aid: String): AidImpl? {
        acquirerTerminalsSet.forEach {
            it.supportedOrNull(aid)?.let { return it } }
        return null
    }

    override fun iterator(): Iterator<AcquirerTerminalImpl> =
        acquirerTerminalsSet.iterator()

    /**
     * Store, currencies, protocol and fullyConfigured are not compared. Set equality ignores the
     * order of the acquirer terminals.
     */
    override fun equals(other: Any?): Boolean = this === other || other is ConfiguredTerminal && this.configId == other.configId &&
        this.partnerId == other.partnerId && this.created == other.created && this.changed == other.changed &&
        this.acquirerTerminalsSet == other.acquirerTerminalsSet

    /**
     * Hashing only configId stays consistent with equals, since equal terminals always share
     * configId.
     */
    override fun hashCode(): Int = configId.hashCode()

    override fun toString(): String = description

    /**
     * Dispatches on the delegated type. JSON_OBJECT recurses into the JSON branch with a type from
     * localiseOutput and then converts the string. Unlisted types go to outputOrThrow.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T = when (type.delegate()) {
        OutputTypes.STRING       -> if (!alternate) description as T else TerminalFormatter.toShortString(this) as T
        OutputTypes.SHORT_STRING -> TerminalFormatter.toShortString(this) as T
        // Alternate or localised JSON is rebuilt on every call instead of using the cached text.
        OutputTypes.JSON         -> if (!alternate && type !is LocalisedOutputType) jsonDescription as T else TerminalFormatter.toJson(this, type as OutputType<String>, alternate) as T
        OutputTypes.JSON_OBJECT  -> toJsonObject(toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag)) as T
        OutputTypes.CSV          -> TerminalFormatter.toCsv(this, type as OutputType<String>, alternate, index) as T
        OutputTypes.BUNDLE       -> TerminalFormatter.toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
        else                     -> outputOrThrow(type, this, alternate, index, logLevel, tag) as T
    }

    /**
     * Appends the same fields as the formatter, into a builder the caller supplies.
     */
    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> =
        TerminalFormatter.appendFields(builder, this, alternate, index)


    /**
     * Bundle, CSV and JSON output all go through appendFields, so a field change there affects all
     * three formats.
     */
    companion object TerminalFormatter {

        // Reading compatibility, the policies and the aid maps here forces their lazy evaluation.
        // supportedApplicationIds is written only when it is non-empty and its size differs from
        // the configured map: 3 configured and 2 supported appends it, 3 and 3 omits it.
        fun <T> appendFields(builder: OutputBuilder<T>, terminal: ConfiguredTerminal, alternate: Boolean, index: Int?): OutputBuilder<T> = builder
            .append("configId", terminal.configId)
            .append("partnerId", terminal.partnerId, false)
            .append("ready", terminal.ready)
            .append("created", terminal.createdDate, false, alternate)
            .append("changed", terminal.changedDate, false, alternate)
            .append("compatibility", terminal.compatibility)
            .append("store", terminal.store, false)
            .append("loyaltyPolicy", terminal.loyaltyPolicy, ifNull = true)
            .append("refundPolicy", terminal.refundPolicy, ifNull = true)
            .append("cancellationPolicy", terminal.cancellationPolicy, ifNull = true)
            .append("defaultCurrency", terminal.defaultCurrency(), false)
            .append("supportedCurrencies", terminal.supportedCurrencies)
            .append("configuredApplicationIds", terminal.configuredApplicationIds, ifNull = true)
            .appendIf("supportedApplicationIds", terminal.supportedApplicationIds, condition = { it.isNotEmpty() && it.size != terminal.configuredApplicationIds.size })
            .append("acquirerTerminals", terminal.acquirerTerminals)
            .append("derived", terminal.derived)

        // The short form carries only configId, flagged as an alert when the terminal is not
        // ready.
        fun toShortString(terminal: ConfiguredTerminal): String =
            formatNamed(terminal, "Terminal", terminal.configId, alert = !terminal.ready)

        // Also lists processors and the fully supported aids, so this first call evaluates
        // supportedApplicationIds.
        fun toDescription(terminal: ConfiguredTerminal): String =
            formatNamed(terminal, "Terminal", terminal.configId, terminal.partnerId, terminal.processors(), terminal.supportedApplicationIds.values,
                alert = !terminal.ready)

        fun toBundle(terminal: ConfiguredTerminal, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle =
            appendFields(BundleOutput(type), terminal, alternate, null).build()

        // Only CSV passes the index on. Bundle and JSON pass null.
        fun toCsv(terminal: ConfiguredTerminal, type: OutputType<String>, alternate: Boolean, index: Int?): String =
            appendFields(CsvBuilder(type, index), terminal, alternate, index).build()

        fun toJson(terminal: ConfiguredTerminal, type: OutputType<String>, alternate: Boolean): String =
            appendFields(JsonOutput(type), terminal, alternate, null).build()
    }
}
