/*
 * Converts Android PersistableBundle payloads into the client's domain objects: acquirers, AIDs,
 * stores, schemes, messages, policies, configured terminals and cached services. It also maps
 * Failure values to result codes. Most readers branch on the ProtocolVersion. From protocol20 on,
 * fields come from the bundle itself, while older bundles are filled from caller-supplied ids, the
 * store and "N/A" defaults. Nested lists all pass through chunkListOf, where passing a log
 * switches from fail-fast to skip-and-count. Readers either log and return null, or throw
 * BundleException so the enclosing list or terminal can decide. configuredTerminalOf builds a
 * terminal only when it is handed a Store2, such as one from storeOf.
 */
@file:JvmName("BundleMapper")

package io.renbeza.client.meta.bundle

import io.renbeza.client.domain.processor
import io.renbeza.client.domain.processors
import io.renbeza.client.domain.schemeOf
import io.renbeza.client.nullIfNotAvailable
import android.os.PersistableBundle
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Tier
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.PaymentProcessors
import io.renbeza.client.domain.Scheme
import io.renbeza.client.meta.bundle3.BundleException
import io.renbeza.client.meta.bundle3.ChunkedList2
import io.renbeza.client.meta.bundle3.Completeness
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.bundle3.VolumeSize
import io.renbeza.client.meta.bundle3.getNestedBundle
import io.renbeza.client.meta.bundle3.getOptional
import io.renbeza.client.meta.bundle3.getPairChecked
import io.renbeza.client.meta.bundle3.getRequired
import io.renbeza.client.meta.bundle3.getValue
import io.renbeza.client.meta.dispatch.detailedFailureCode
import io.renbeza.client.meta.dispatch.failureCode
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.LocalizedMessage
import io.renbeza.client.meta.dispatch.ResultCode
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.schema.keys.MessageKeys
import io.renbeza.client.meta.schema.keys.domain.AcquirerAidKeys
import io.renbeza.client.meta.schema.keys.domain.AcquirerKeys
import io.renbeza.client.meta.schema.keys.domain.AcquirerStoreKeys
import io.renbeza.client.meta.schema.keys.domain.AcquirerTerminalKeys
import io.renbeza.client.meta.schema.keys.domain.AidKeys
import io.renbeza.client.meta.schema.keys.domain.CacheKeys
import io.renbeza.client.meta.schema.keys.domain.CancellationKeys
import io.renbeza.client.meta.activity.ChunkKeys
import io.renbeza.client.meta.schema.keys.domain.ConfiguredTerminalKeys
import io.renbeza.client.meta.schema.keys.domain.ProcessorPolicyKeys
import io.renbeza.client.meta.schema.keys.domain.RefundKeys
import io.renbeza.client.meta.schema.keys.domain.SchemeKeys
import io.renbeza.client.meta.schema.keys.domain.StoreKeys
import io.renbeza.client.meta.schema.keys.domain.TerminalKeys
import io.renbeza.client.meta.activity.ResultKeys
import io.renbeza.client.meta.terminal.AcquirerTerminalImpl
import io.renbeza.client.meta.terminal.AidImpl
import io.renbeza.client.meta.terminal.CachedServiceProvider
import io.renbeza.client.meta.terminal.CancellationPolicy2
import io.renbeza.client.meta.terminal.ConfiguredTerminal
import io.renbeza.client.meta.terminal.DefaultAcquirer
import io.renbeza.client.meta.terminal.DefaultAcquirerAid
import io.renbeza.client.meta.terminal.DefaultAcquirerStore
import io.renbeza.client.meta.terminal.ProcessorPolicy
import io.renbeza.client.meta.terminal.RefundPolicyImpl
import io.renbeza.client.meta.terminal.Store2
import io.renbeza.client.meta.util.sameElements

import java.util.Currency
import java.util.Locale

/**
 * The log defaults to the client's own log, so callers only pass one to override it; the same
 * holds for headerMarshaller below.
 */
internal fun failureMarshaller(client: RenbezaClient, log: Logger2? = client.log): FailureMarshaller = FailureMarshallerImpl(client, log)

internal fun headerMarshaller(client: RenbezaClient, log: Logger2? = client.log): HeaderMarshaller = HeaderMarshallerImpl(client, log)


// ---------------------------------------------------------------------------------------
//
//  Code constants
//
// ---------------------------------------------------------------------------------------

const val CODE_100 = 100

const val CODE_101 = 101

const val CODE_110 = 110

const val CODE_120 = 120

const val CODE_200 = 200

const val CODE_320 = 320

const val CODE_450 = 450

const val CODE_470 = 470

const val CODE_480 = 480

const val CODE_481 = 481

const val CODE_490 = 490

const val CODE_500 = 500

const val CODE_510 = 510

const val CODE_520 = 520

const val CODE_600 = 600

const val CODE_999 = 999


// ---------------------------------------------------------------------------------------
//
//  Result codes
//
// ---------------------------------------------------------------------------------------

fun Failure.resultCodeOf(): ResultCode = when (this) {
    is FailureImpl -> codes.code
    else -> failureCode(-code, origin ?: Tier.LOCAL)
}

/**
 * A FailureImpl supplies its stored detailed code. Any other Failure has its detailedCode negated
 * and its origin defaulted to LOCAL; for example, detailedCode 42 with no origin becomes
 * detailedFailureCode(-42, LOCAL). In both cases a zero code counts as absent.
 */
fun Failure.detailedResultCodeOf(fallback: Int? = null): ResultCode? {
    val code = when (this) {
        is FailureImpl -> {
            // This return leaves the whole function, so a FailureImpl without a detailed code
            // yields null even when a fallback is given.
            val detailed = codes.detailedCode ?: return null
            if (0 == detailed.code) null else detailed
        }
        else -> detailedCode?.let { if (0 == it) null else detailedFailureCode(-it, origin ?: Tier.LOCAL) }
    }
    // The fallback is used only when no code was found, and unlike detailedCode it is not negated:
    // a fallback of 7 gives detailedFailureCode(7, LOCAL).
    return code ?: if (null == fallback) null else detailedFailureCode(fallback, Tier.LOCAL)
}

fun completenessOf(compatibility: ClientCompatibility?): Completeness? = compatibility.toCompleteness()

/**
 * A null compatibility stays null, FULL maps to FULL, and every other value, NONE included, maps
 * to PARTIAL.
 */
fun ClientCompatibility?.toCompleteness(): Completeness? = when (this) {
    null -> null
    ClientCompatibility.FULL -> Completeness.FULL
    else -> Completeness.PARTIAL
}

/**
 * Returns a fresh zero-capacity ArrayList typed as a read-only List.
 */
fun <T> newEmptyList(): List<T> = ArrayList(0)


// ---------------------------------------------------------------------------------------
//
//  Domain
//
// ---------------------------------------------------------------------------------------

fun acquirerOf(data: PersistableBundle?, terminalId: String?, acquirerStoreId: String?, protocol: ProtocolVersion, log: Logger2?): DefaultAcquirer? {
    // A null or empty bundle yields null without logging; only read failures are logged.
    if (data == null || data.isEmpty()) return null
    return try {
        val merchantId: String? = data.getOptional(AcquirerKeys.MERCHANT_ID)
        // In this branch, terminal id and acquirer store id come from the bundle, and the
        // terminalId and acquirerStoreId parameters are not used.
        if (protocol >= protocol20) {
            val processor = ConstantRegistry.resolve(PaymentProcessor::class.java, data.getOptional(AcquirerKeys.PROCESSOR))
            val acquirerTerminalId = data.getRequired(AcquirerKeys.TERMINAL_ID, protocol)
            val acquirerStoreSystemId = data.getRequired(AcquirerTerminalKeys.ACQUIRER_STORE_ID, protocol)
            DefaultAcquirer(processor, merchantId, acquirerTerminalId, acquirerStoreSystemId, data.getOptional(AcquirerKeys.REFERENCE))
        } else {
            // The processor name falls back in order: the bundle's PROCESSOR, then the processor
            // derived from terminalId, then merchantId.
            val processorName = data.getOptional(AcquirerKeys.PROCESSOR) ?: processor(terminalId)?.name ?: merchantId
            val processor = ConstantRegistry.resolve(PaymentProcessor::class.java, processorName)
            // A missing merchant id is replaced by the resolved processor's name, and every other
            // missing value by "N/A".
            DefaultAcquirer(processor, merchantId ?: processor.name, terminalId ?: "N/A", acquirerStoreId ?: "N/A", data.getOptional(AcquirerKeys.REFERENCE) ?: "N/A")
        }
    } catch (t: Throwable) {
        // Any failure is logged at priority 6 with the bundle and throwable, and the acquirer is
        // reported as null.
        log?.log(6, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", data, t)
        null
    }
}

fun aidOf(data: PersistableBundle?, protocol: ProtocolVersion, log: Logger2?): DefaultAcquirerAid? {
    // Unlike acquirerOf, empty input throws, so chunkListOf can either abort or count the element
    // as failed.
    if (data == null || data.isEmpty()) throw BundleException(protocol, data, null, null)
    try {
        val implKey = AcquirerAidKeys.AID
        // aidImplOf returns null on any read failure; that null is turned into a BundleException
        // naming the AID key.
        val value = aidImplOf(data.getOptional(implKey), protocol, log) ?: throw BundleException(protocol, data, implKey?.key, null)
        val index = data.getRequired(AcquirerAidKeys.INDEX, protocol)
        // The boolean COMPATIBLE flag maps to FULL when true and NONE when false.
        val issuerCompatibility = if (data.getRequired(AcquirerAidKeys.COMPATIBLE, protocol)) ClientCompatibility.FULL else ClientCompatibility.NONE
        return DefaultAcquirerAid(value, index, issuerCompatibility)
    } catch (t: Throwable) {
        // Every failure, including the BundleException thrown above, is wrapped again with the
        // original as cause.
        throw BundleException(protocol, data, null, t)
    }
}

fun aidImplOf(data: PersistableBundle?, protocol: ProtocolVersion, log: Logger2?): AidImpl? {
    if (data == null || data.isEmpty()) return null
    try {
        // ID and CAPTION are read as a checked pair. The optional NAME below defaults to an empty
        // string.
        val (id, caption) = data.getPairChecked(AidKeys.ID, AidKeys.CAPTION, protocol)
        return AidImpl(id, caption, data.getOptional(AidKeys.NAME) ?: "")
    } catch (t: Throwable) {
        log?.log(6, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", data, t)
        return null
    }
}

/**
 * Passes straight through to configuredTerminalOf; the Int is that function's status value.
 */
fun terminalPairOf(data: PersistableBundle?, protocol: ProtocolVersion, store: Store2?, supportedCurrencies: Collection<Currency>?, log: Logger2?): Pair<ConfiguredTerminal?, Int>? {
    return configuredTerminalOf(data, protocol, store, supportedCurrencies, log)
}

fun schemeOf(data: PersistableBundle?, protocol: ProtocolVersion, log: Logger2?, optional: Boolean = false): Scheme? {
    if (data != null && !data.isEmpty()) {
        try {
            val id = when {
                optional -> Scheme.NO_SCHEME.id
                else -> data.getRequired(SchemeKeys.ID, protocol)
            }
            // A bundle whose id equals Scheme.NO_SCHEME.id yields null rather than a Scheme.
            if (id != Scheme.NO_SCHEME.id) {
                return schemeOf(id, data.getOptional(SchemeKeys.NAME))
            }
        } catch (t: Throwable) {
            log?.log(6, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", data, t)
        }
    }
    return null
}

/**
 * All four fields are required, and there is no log parameter, so a partial message is dropped
 * silently.
 */
fun localizedMessageOf(data: PersistableBundle?, protocol: ProtocolVersion): LocalizedMessage? {
    if (data != null && !data.isEmpty()) {
        try {
            val id = data.getRequired(MessageKeys.ID, protocol)
            val text = data.getRequired(MessageKeys.TEXT, protocol)
            val language = data.getRequired(MessageKeys.LANGUAGE, protocol)
            val details = data.getRequired(MessageKeys.DETAILS, protocol)
            // Locale.forLanguageTag does not throw on an ill-formed tag; it returns a locale built
            // from the well-formed prefix, possibly an empty one.
            return LocalizedMessage(id, text, Locale.forLanguageTag(language), details)
        } catch (t: Throwable) {
            // An unreadable message is treated as no message.
        }
    }
    return null
}

fun storeOf(data: PersistableBundle?, protocol: ProtocolVersion, log: Logger2?): Store2? {
    // store stays null unless every required read below succeeds, because the Store2 is only
    // constructed at the end.
    var store: Store2? = null
    if (data != null && !data.isEmpty()) {
        try {
            // A non-numeric id throws NumberFormatException, which the catch below turns into a
            // null store.
            val storeId = data.getRequired(StoreKeys.ID, protocol).toLong()
            val publicId = data.getRequired(StoreKeys.PUBLIC_ID, protocol)

            /* Parse the list of acquirer stores. Fall back to a single acquirer store with a given reference. */
            val acquirerStores = if (protocol >= protocol20) {
                // A log is passed, so a failing acquirer store is skipped rather than failing the
                // store. A null list (absent, or no elements without chunk info) falls back to one
                // acquirer store. That store has the store id, no processor, no acquirer store id
                // and the SAM-handled flag set to true.
                acquirerStoresOf(data.getOptional(StoreKeys.ACQUIRER_STORES), protocol, storeId, log) ?: run {
                    log?.log(6, "Missing acquirer stores, defaulting to store id: %s -> %s", storeId, publicId)
                    listOf(DefaultAcquirerStore(storeId, null, null, true))
                }
            } else {
                // For older protocols a missing acquirer store id is only logged, and the store is
                // still built with a null id.
                val acquirerStoreId = try {
                    data.getRequired(StoreKeys.ACQUIRER_STORE_ID, protocol)
                } catch (t: Throwable) {
                    log?.log(6, t, "Missing acquirer store id, defaulting to store id: %s -> %s", storeId, publicId)
                    null
                }
                listOf(DefaultAcquirerStore(storeId, null, acquirerStoreId, true))
            }

            /* Parse the remaining store details. */
            val name = data.getOptional(StoreKeys.NAME)
            val country = data.getRequired(StoreKeys.COUNTRY, protocol)
            val language = data.getRequired(StoreKeys.LANGUAGE, protocol)
            val currency = data.getRequired(StoreKeys.CURRENCY, protocol)
            val timeZone = data.getRequired(StoreKeys.TIME_ZONE, protocol)
            val pushEnabled = data.getOptional(StoreKeys.PUSH_ENABLED) ?: false
            val accountId = (data.getOptional(StoreKeys.ACCOUNT_ID)).nullIfNotAvailable()
            val merchantId = (data.getOptional(StoreKeys.MERCHANT_ID)).nullIfNotAvailable()
            val customerReferenceOption = data.getOptional(StoreKeys.CUSTOMER_REFERENCE_OPTION)
            // Any failed required read above skips this line, so the store is logged as unreadable
            // and null is returned.
            store = Store2(storeId, name, acquirerStores, publicId, country, language, currency, timeZone, accountId, merchantId, customerReferenceOption, pushEnabled)
        } catch (t: Throwable) {
            log?.log(6, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", data, t)
        }
    }
    return store
}

/**
 *  Utility code for processor policies.
 */
fun processorPolicyOf(data: PersistableBundle?, protocol: ProtocolVersion, processor: PaymentProcessor): ProcessorPolicy {
    // Null or empty input is replaced by a fresh empty bundle, so the reads below run on a bundle
    // instead of null.
    val source2 = if (data == null || data.isEmpty()) PersistableBundle() else data
    try {
        return ProcessorPolicy(source2.getOptional(ProcessorPolicyKeys.RELOAD_REQUIRED), processor, false)
    } catch (t: Throwable) {
        // The exception carries the substituted bundle, not the caller's null or empty one.
        throw BundleException(protocol, source2, null, t)
    }
}

/**
 *  Utility codes for refund policies.
 */
fun refundPolicyOf(data: PersistableBundle?, protocol: ProtocolVersion, processor: PaymentProcessor): RefundPolicyImpl {
    // Same substitution as processorPolicyOf, so a refund policy is built for every terminal, even
    // without data.
    val source2 = if (data == null || data.isEmpty()) PersistableBundle() else data
    try {
        return RefundPolicyImpl(processor, source2.getOptional(RefundKeys.ENABLED), false)
    } catch (t: Throwable) {
        throw BundleException(protocol, source2, null, t)
    }
}

/**
 *  Utility codes for cancellation policies.
 */
fun cancellationPolicyOf(data: PersistableBundle?, protocol: ProtocolVersion, processor: PaymentProcessor): CancellationPolicy2 {
    // Same substitution; enabled, reference and system reference each come from optional keys of
    // the same bundle.
    val source2 = if (data == null || data.isEmpty()) PersistableBundle() else data
    try {
        return CancellationPolicy2(
                processor,
                source2.getOptional(CancellationKeys.ENABLED),
                source2.getOptional(CancellationKeys.REFERENCE),
                source2.getOptional(CancellationKeys.SYSTEM_REFERENCE),
                false
        )
    } catch (t: Throwable) {
        throw BundleException(protocol, source2, null, t)
    }
}

/**
 *  Utility code for single configured terminals.
 */
@Suppress("UNCHECKED_CAST")
fun configuredTerminalOf(
        data: PersistableBundle?,
        protocol: ProtocolVersion,
        store: Store2?,
        supportedCurrencies: Collection<Currency>?,
        log: Logger2?
): Pair<ConfiguredTerminal?, Int>? {
    // Null or empty input returns null, which is distinct from a pair holding a null terminal.
    if (data == null || data.isEmpty()) {
        return null
    }
    try {
        // Holds the TERMINAL value first; each branch below may overwrite it before it becomes the
        // configured terminal id.
        var serialOrSystemId: String? = data.getOptional(ResultKeys.TERMINAL)
        val status: Int

        // The five list slots are destructured by position as reference, creation date, update
        // date, activated and acquirer terminals. Each branch must keep that order, because the
        // values are cast back to their types below.
        val (reference, creationDateMillis, updateDateMillis, activated, acquirerTerminals) = if (protocol >= protocol20) {
            val parent: PersistableBundle? = data.getOptional(ResultKeys.CONFIGURED_TERMINAL)

            // From protocol21 the id comes from the nested bundle. Between protocol20 and
            // protocol21 it is the TERMINAL string's hashCode as text; for example, "ABC" becomes
            // "64578".
            serialOrSystemId = if (protocol >= protocol21) {
                if (null == parent) null else parent.getOptional(ConfiguredTerminalKeys.ID)
            } else {
                serialOrSystemId?.hashCode()?.toString()
            }
            status = 0
            // Every field reads from the nested CONFIGURED_TERMINAL bundle. acquirerTerminalsOf
            // turns a missing list into an empty one, never null.
            listOf<Any?>(
                    if (null == parent) null else parent.getOptional(ConfiguredTerminalKeys.REFERENCE),
                    if (null == parent) null else parent.getOptional(ConfiguredTerminalKeys.CREATION_DATE),
                    if (null == parent) null else parent.getOptional(ConfiguredTerminalKeys.UPDATE_DATE),
                    if (null == parent) null else parent.getOptional(ConfiguredTerminalKeys.ACTIVATED),
                    acquirerTerminalsOf(if (null == parent) null else parent.getOptional(ConfiguredTerminalKeys.TERMINALS), protocol, log)
            )

        } else if (null != serialOrSystemId) {
            // Older protocols build a single acquirer terminal. The serial serves as the
            // acquirer's terminal id, and the store's acquirer store id is passed along.
            val acquirer = acquirerOf(data.getOptional(ResultKeys.ACQUIRER), serialOrSystemId, store?.acquirerStoreId, protocol, log)
            // If the acquirer cannot be read, the processor is resolved from the name "UNKNOWN".
            val processor = acquirer?.processor ?: ConstantRegistry.resolve(PaymentProcessor::class.java, "UNKNOWN")

            // Each AID is wrapped with its list position as index and FULL compatibility. AIDs
            // that fail to parse come back null and are dropped.
            val aids = chunkListOf(data.getOptional(ResultKeys.AIDS), protocol, log) { aid, index ->
                aidImplOf(aid, protocol, log)?.let { DefaultAcquirerAid(it, index, ClientCompatibility.FULL) }
            }
            // Status 2 marks a missing AID list, or one with no elements and no chunk info; the
            // terminal is still built with an empty AID list.
            status = if (aids == null) 2 else 0

            /* Policies of terminals from older protocols depend on the processor being NETS. */
            val nets = processor == PaymentProcessors.NETS
            // The acquirer store id falls back to the store's numeric id as text, then to "N/A"
            // when no store is given.
            val acquirerStoreId = store?.acquirerStoreId ?: store?.id?.toString() ?: "N/A"
            // With NETS the reload flag is true, refund enabled is null and cancellation is
            // enabled. Otherwise all three are false, and the last flags of the refund and
            // cancellation policies are set from the NETS test.
            val processorPolicy = ProcessorPolicy(nets, processor, false)
            val refundPolicy = RefundPolicyImpl(processor, if (nets) null else false, nets)
            val cancellationPolicy = CancellationPolicy2(processor, nets, data.getOptional(ResultKeys.CANCELLATION_REFERENCE), null, !nets)
            // By position, the serial fills the terminal id slot, "N/A" the serial slot, and the
            // acquirer store id the address slot.
            val terminals = listOf(AcquirerTerminalImpl(protocol, processor, serialOrSystemId, "N/A", acquirerStoreId, aids ?: emptyList(), processorPolicy, refundPolicy, cancellationPolicy, true))
            // Clearing the id makes the configured terminal's id "N/A"; the serial survives only
            // inside the acquirer terminal.
            serialOrSystemId = null
            listOf<Any?>(null, null, null, true, terminals)

        } else {
            status = 0
            // An older bundle without a TERMINAL value yields no terminal, paired with status 0.
            listOf<Any?>(null, null, null, null, null)
        }

        var result: ConfiguredTerminal? = null

        // acquirerTerminals is null only in the last branch, so a terminal is built whenever a
        // store is given and a terminal id or protocol20+ applies.
        if (acquirerTerminals != null && null != store) {
            result = ConfiguredTerminal(
                    protocol,
                    serialOrSystemId ?: "N/A",
                    activated as Boolean,
                    reference as? String ?: "N/A",
                    store,
                    supportedCurrencies ?: emptyList(),
                    acquirerTerminals as List<AcquirerTerminalImpl>,
                    creationDateMillis as? Long,
                    updateDateMillis as? Long
            )

            // A mismatch between the store's processors and the terminal's processors is only
            // logged at priority 5; it does not reject the terminal.
            val expectedProcessors = store.acquirerStores.map { it.processor }
            val actualProcessors = result.processors()
            if (!expectedProcessors.sameElements(actualProcessors) && log != null && log.isLoggable(5)) {
                val event = log.event("Configured store has unexpected processors: (%s, %s) -> %s !~ %s", store.id, store.name, expectedProcessors, actualProcessors)
                // Both calls log the same event; the smart cast only selects a different log
                // overload by the event's static type.
                if (event is LogEvent) log.log(log.tag, 5, event) else if (event != null) log.log(log.tag, 5, event)
            }
        }
        // The pair holds the possibly null terminal and the status.
        return result to status

    } catch (t: Throwable) {
        // Failures, including a failed cast of the activated slot above, are logged, and the outer
        // null is returned.
        log?.log(6, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", data, t)
    }
    return null
}

fun acquirerTerminalsOf(data: PersistableBundle?, protocol: ProtocolVersion, log: Logger2?): List<AcquirerTerminalImpl> {
    // Never returns null: an absent list becomes an empty list. acquirerTerminalOf logs and
    // returns null for bad entries, which chunkListOf then drops.
    return chunkListOf(data, protocol, log) { terminal, _ -> acquirerTerminalOf(terminal, protocol, log) } ?: newEmptyList()
}

fun acquirerTerminalOf(data: PersistableBundle?, protocol: ProtocolVersion, log: Logger2?): AcquirerTerminalImpl? {
    if (data == null || data.isEmpty()) return null
    try {

        val processor = ConstantRegistry.resolve(PaymentProcessor::class.java, data.getOptional(TerminalKeys.PROCESSOR))

        var terminalId = data.getOptional(TerminalKeys.TERMINAL_ID)
        val systemId = data.getOptional(TerminalKeys.SYSTEM_ID)
        val addressOrMac = data.getOptional(TerminalKeys.ADDRESS)
        // DIFFIE_HELLMAN is the only required field; the identifiers and address may be missing
        // and default to "N/A" below.
        val diffieHellman = data.getRequired(TerminalKeys.DIFFIE_HELLMAN, protocol)

        // aidOf throws on a bad AID. With a log, that AID is skipped; without one, the
        // BundleException reaches the catch below and the whole terminal is dropped.
        val aids = chunkListOf(data.getOptional(TerminalKeys.AIDS), protocol, log) { aid, _ -> aidOf(aid, protocol, log) } ?: newEmptyList()

        /* Up to protocol 2.0 the system id is used as terminal id. */
        val serialOrSystemId: String?
        if (protocol <= protocol20) {
            // Up to protocol20 the bundle's TERMINAL_ID is discarded: the system id takes its
            // place and the serial is "N/A".
            serialOrSystemId = "N/A"
            terminalId = systemId
        } else {
            // Later protocols keep the bundle's terminal id and store the system id as the serial.
            serialOrSystemId = systemId
        }

        // These readers throw BundleException on bad data, so one unreadable policy drops the
        // whole terminal through the catch below.
        val processorPolicy = processorPolicyOf(data.getOptional(TerminalKeys.PROCESSOR_POLICY), protocol, processor)
        val refundPolicy = refundPolicyOf(data.getOptional(TerminalKeys.REFUND_POLICY), protocol, processor)
        val cancellationPolicy = cancellationPolicyOf(data.getOptional(TerminalKeys.CANCELLATION_POLICY), protocol, processor)

        return AcquirerTerminalImpl(
                protocol,
                processor,
                terminalId ?: "N/A",
                serialOrSystemId ?: "N/A",
                addressOrMac ?: "N/A",
                aids,
                processorPolicy,
                refundPolicy,
                cancellationPolicy,
                diffieHellman
        )

    } catch (t: Throwable) {
        log?.log(6, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", data, t)
        return null
    }
}

internal fun cachedServiceOf(data: PersistableBundle?, protocol: ProtocolVersion, log: Logger2?): CachedServiceProvider? {
    if (data == null || data.isEmpty()) {
        return null
    }

    try {

        // The required ID and optional NAME are handed to CachedServiceProvider.getOrCreate; a
        // missing ID lands in the catch and yields null.
        return CachedServiceProvider.getOrCreate(data.getRequired(CacheKeys.ID, protocol), data.getOptional(CacheKeys.NAME))

    } catch (t: Throwable) {
        log?.log(6, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", data, t)
    }
    return null
}

internal fun acquirerStoresOf(data: PersistableBundle?, protocol: ProtocolVersion, id: Long, log: Logger2?): List<DefaultAcquirerStore>? {
    // Every acquirer store receives the parent store's id rather than an id of its own.
    return chunkListOf(data, protocol, log) { acquirerStore, _ -> acquirerStoreOf(acquirerStore, protocol, id) }
}

internal fun acquirerStoreOf(data: PersistableBundle?, protocol: ProtocolVersion, id: Long): DefaultAcquirerStore? {
    // Empty input throws so chunkListOf can skip or abort; processor, acquirer store id and SAM
    // flag are all required.
    if (data == null || data.isEmpty()) throw BundleException(protocol, data, null, null)
    try {
        val processor = ConstantRegistry.resolve(PaymentProcessor::class.java, data.getRequired(AcquirerStoreKeys.PROCESSOR, protocol))
        val acquirerStoreId = data.getRequired(AcquirerStoreKeys.ACQUIRER_STORE_ID, protocol)
        val samHandled = data.getRequired(AcquirerStoreKeys.SAM_HANDLED, protocol)
        return DefaultAcquirerStore(id, processor, acquirerStoreId, samHandled)
    } catch (t: Throwable) {
        throw BundleException(protocol, data, null, t)
    }
}

/**
 *  Reads a possibly chunked list bundle. Without a log, any failing element fails the whole list;
 *  with a log, failing elements are skipped, counted and logged.
 */
private inline fun <T> chunkListOf(data: PersistableBundle?, protocol: ProtocolVersion, log: Logger2?, elementOf: (PersistableBundle?, Int) -> T?): List<T>? {
    // The log's presence alone decides the policy: no log means FULL (abort on the first bad
    // element), and a log means PARTIAL.
    val completeness = if (log == null) Completeness.FULL else Completeness.PARTIAL
    if (data == null) return null

    // When no explicit "s" count is stored, the number of keys in the bundle is used as the
    // element count.
    val size = data.getValue("s", Int::class.java) ?: data.size()
    // Chunk metadata is built only when an OFFSET key exists; otherwise the list is treated as
    // plain.
    val info = data.getOptional(ChunkKeys.OFFSET)?.let { offset ->
        val count = data.getOptional(ChunkKeys.COUNT) ?: 0
        val total = data.getOptional(ChunkKeys.TOTAL)
        // Without an explicit flag, the chunk is complete when the total is known and count
        // reaches it: count 50 with total 50 is complete, and a missing total is never complete.
        val complete = data.getOptional(ChunkKeys.COMPLETE) ?: (total != null && count >= total)
        val truncated = data.getOptional(ChunkKeys.TRUNCATED) ?: false
        val ordered = data.getOptional(ChunkKeys.ORDERED) ?: true
        val volume = data.getOptional(ChunkKeys.VOLUME)?.let { ordinal ->
            try {
                // An ordinal outside VolumeSize's range throws ArrayIndexOutOfBoundsException,
                // which is caught and leaves the volume null.
                VolumeSize.values()[ordinal]
            } catch (e: Exception) {
                null
            }
        }
        ChunkedList2.Chunk(offset, count, total, truncated, complete, volume, ordered)
    }

    val elements = ArrayList<T>(size)
    var failures = 0
    for (index in 0 until size) {
        try {
            // A null result from elementOf is dropped silently and does not count as a failure.
            elementOf(data.getNestedBundle(index), index)?.let { elements.add(it) }
        } catch (t: Throwable) {
            if (completeness == Completeness.FULL) {
                // In FULL mode the first bad element aborts the list, naming its index as the
                // path, for example "[3]".
                throw BundleException(protocol, data, "[$index]", t)
            }
            failures++
            log?.log(5, t, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s", data, index, t)
        }
    }

    // Without chunk info an empty result becomes null, so callers see no elements and no list
    // alike. With chunk info, even an empty list is returned with its metadata.
    val list: List<T>? = if (info == null) {
        if (elements.isEmpty()) null else elements
    } else {
        // The chunk's depth field receives the number of skipped elements.
        info.depth = failures
        ChunkedList2(elements, info)
    }

    // One summary at priority 6 reports the failure count together with the chunk info, or with
    // the size when the list is not chunked.
    if (log != null && failures > 0 && log.isLoggable(6)) {
        val event = log.event("__bc34042c0c611ec4eb7ce33478d3748de8211ed98095282383fe91fb3459cddb6743e11c19235cab2c111f688ed27569__%d__f221112cc6cd2a0942615ce84c754508__%s", failures, info ?: size)
        if (event is LogEvent) log.log(log.tag, 6, event) else if (event != null) log.log(log.tag, 6, event)
    }
    return list
}
