/*
 * Shows how to query a Client's configuration (capabilities, runtime traits, an encryption key,
 * and stores looked up in several ways) and log each result. Each public sample reads client.log,
 * passes client.configManager, any lookup argument and the optional requestCode to a GetX.call,
 * and returns that call's Boolean unchanged. The callback given to each call forwards the result
 * and Failure to a private log method, which checks the failure before reading the result. The
 * object holds no state of its own; only the capability and runtime loggers also read
 * client.clientManager.
 */
package io.renbeza.client.samples

import io.renbeza.client.cardApplicationIds
import io.renbeza.client.cardNames
import io.renbeza.client.cardSchemes
import io.renbeza.client.config.acquirerStoreIdReferenceOf
import io.renbeza.client.config.partnerStoreIdReferenceOf
import io.renbeza.client.config.storeIdReferenceOf
import io.renbeza.client.supportedCountries
import io.renbeza.client.supportedLanguages
import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.GetStores
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.Store
import io.renbeza.client.transaction.PaymentTransaction

import kotlin.jvm.JvmStatic

/**
 * The suppression covers the samples having no callers in this code, as they are meant to be
 * invoked from outside.
 */
@Suppress("unused", "DeferredResultUnused")
object GetConfigCallSamples {

    /**
     * The callback receives either a Capabilities object or a Failure; both are handed to
     * logCapabilities together with the client, whose own descriptor is printed next to the remote
     * one.
     */
    @JvmStatic fun getCapabilitiesSample(client: Client, requestCode: Long? = null): Boolean {
        val logger = client.log
        return GetCapabilities.call(client.configManager, requestCode) { capabilities, failure ->
            logCapabilities(logger, client, capabilities, failure)
        }
    }

    /**
     * A null capabilities object with no failure still takes the error branch;
     * failure?.asFailureException() then yields null, so only the message is logged.
     */
    private fun logCapabilities(logger: Logger, client: Client, capabilities: Capabilities?, failure: Failure?) {
        if (failure != null || capabilities == null)
            logger.invoke(failure?.asFailureException(), "Could not get capabilities")
        else {
            val descriptor = capabilities.descriptor
            val clientDescriptor = client.clientManager.descriptor
            val readiness = capabilities.readiness
            logger.invoke("Renbeza app id:                  %s", descriptor?.appId)
            logger.invoke("Renbeza app version:             %s", descriptor?.sdk)
            logger.invoke("Renbeza sdk version:             %s", descriptor?.app)
            logger.invoke("POS app version:                 %s", clientDescriptor?.sdk)
            logger.invoke("POS sdk version:                 %s", clientDescriptor?.app)
            logger.invoke("Renbeza descriptor:              %s", descriptor)
            logger.invoke("Renbeza compatibility:           %s", capabilities.compatibility)
            logger.invoke("Renbeza ready:                   %s", readiness?.ready)
            logger.invoke("Renbeza authenticated:           %s", readiness?.authenticated)
            logger.invoke("Renbeza configured:              %s", readiness?.configured)
            logger.invoke("Renbeza quarantined:             %s", readiness?.quarantined)
            logger.invoke("Renbeza locked:                  %s", readiness?.locked)
            logger.invoke("Partner merchant id:             %s", capabilities.partnerId)
            logger.invoke("Privileges:                      %s", capabilities.privileges)
            // Entries are rendered as "SimpleName=value" and sorted, so the line's order does not
            // depend on map iteration order; an entry for PaymentTransaction with value X prints
            // as "PaymentTransaction=X".
            logger.invoke("Supported actions:               %s", capabilities.supportedActions.map { "${it.key.simpleName}=${it.value}" }.sorted())
            // These three lines use the capabilities' contains operator with a class, while the
            // next three read the same classes straight from supportedActions to show the stored
            // value, which prints null when the class is absent.
            logger.invoke("Supports local login:            %s", LoginRenbeza::class.java in capabilities)
            logger.invoke("Supports local config:           %s", ConfigureRenbeza::class.java in capabilities)
            logger.invoke("Supports payment:                %s", PaymentTransaction::class.java in capabilities)
            logger.invoke("Compatibility local login:       %s", capabilities.supportedActions[LoginRenbeza::class.java])
            logger.invoke("Compatibility local config:      %s", capabilities.supportedActions[ConfigureRenbeza::class.java])
            logger.invoke("Compatibility payment:           %s", capabilities.supportedActions[PaymentTransaction::class.java])
            logger.invoke("Supported locales:               %s", capabilities.supportedLocales)
            logger.invoke("Supported localised text ids:    %s", capabilities.supportedLocalisedTextIds)
            logger.invoke("Supported tipping variants:      %s", capabilities.supportedTippingVariants)
            logger.invoke("Supported schemes:               %s", capabilities.supportedSchemes)
            // The elvis operator prints "none" instead of null when no default scheme is set.
            logger.invoke("Default scheme:                  %s", capabilities.defaultScheme ?: "none")
            // All terminal details are skipped when capabilities carry no terminal.
            val terminal = capabilities.terminal
            if (terminal != null) {
                logger.invoke("Terminal config id:              %s", terminal.configId)
                logger.invoke("Partner terminal id:             %s", terminal.partnerId)
                logger.invoke("Terminal created:                %s", terminal.created)
                logger.invoke("Terminal changed:                %s", terminal.changed)
                logger.invoke("Terminal ready:                  %s", terminal.ready)
                logger.invoke("Linked store:                    %s", terminal.store)
                logger.invoke("Supported currencies:            %s", terminal.supportedCurrencies)
                logger.invoke("Supported application ids:       %d = %s", terminal.supportedApplicationIds.size, terminal.supportedApplicationIds.values)
                logger.invoke("Configured application ids:      %d = %s", terminal.configuredApplicationIds.size, terminal.configuredApplicationIds.values)
                // Lists configured ids whose aid.aid is not a key of supportedApplicationIds
                // (Kotlin's in on a map checks keys); if A is configured but not supported, the
                // line reads "1 = [A]".
                val nonSupported = terminal.configuredApplicationIds.values.filter { it.aid.aid !in terminal.supportedApplicationIds }
                logger.invoke("Non-supported application ids:   %d = %s", nonSupported.size, nonSupported)
                // cancellationPolicy is read without a safe call, while loyalty and refund
                // policies may be null; with ?.derived == true a null policy prints as "Applied
                // ... null".
                logger.invoke("%s cancellation policy:     %s", if (terminal.cancellationPolicy.derived) "Derived" else "Applied", terminal.cancellationPolicy)
                logger.invoke("%s loyalty policy:          %s", if (terminal.loyaltyPolicy?.derived == true) "Derived" else "Applied", terminal.loyaltyPolicy)
                logger.invoke("%s refund policy:           %s", if (terminal.refundPolicy?.derived == true) "Derived" else "Applied", terminal.refundPolicy)
                logger.invoke("Compatibility:                   %s", terminal.compatibility)
                logger.invoke("Derived:                         %s", terminal.derived)
                // The terminal is iterated as a sequence of acquirer terminals; index + 1 numbers
                // them from 1 in the log.
                terminal.forEachIndexed { index, it ->
                    logger.invoke("Acquirer terminal #%d", index + 1)
                    logger.invoke("- Processor:                     %s", it.processor)
                    logger.invoke("- Terminal id:                   %s", it.terminalId)
                    logger.invoke("- Acquirer terminal id:          %s", it.acquirerTerminalId)
                    logger.invoke("- Acquirer store id:             %s", it.acquirerStoreId)
                    logger.invoke("- Supported application ids:     %d = %s", it.supportedApplicationIds.size, it.supportedApplicationIds.values)
                    logger.invoke("- Configured application ids:    %d = %s", it.configuredApplicationIds.size, it.configuredApplicationIds.values)
                    val nonSupported = it.configuredApplicationIds.values.filter { aid -> aid.aid.aid !in it.supportedApplicationIds }
                    logger.invoke("- Non-supported application ids: %d = %s", nonSupported.size, nonSupported)
                    logger.invoke("- Cancellation policy:           %s", it.cancellationPolicy)
                    logger.invoke("- Loyalty policy:                %s", it.loyaltyPolicy)
                    logger.invoke("- Refund policy:                 %s", it.refundPolicy)
                    logger.invoke("- Compatibility:                 %s", it.compatibility)
                }
            }
            // These five values come from extension functions imported from the client package,
            // each called on the whole capabilities object.
            logger.invoke("All card application ids:        %s", capabilities.cardApplicationIds())
            logger.invoke("All card names:                  %s", capabilities.cardNames())
            logger.invoke("All card schemes:                %s", capabilities.cardSchemes())
            logger.invoke("Supported countries:             %s", capabilities.supportedCountries())
            logger.invoke("Supported languages:             %s", capabilities.supportedLanguages())
        }
    }

    /**
     * The runtime call reports a list of traits plus a Failure; the list is passed on untyped as
     * List<*>.
     */
    @JvmStatic fun getRuntimeSample(client: Client, requestCode: Long? = null): Boolean {
        val logger = client.log
        return GetRuntime.call(client.configManager, requestCode) { traits, failure ->
            logRuntime(logger, client, traits, failure)
        }
    }

    /**
     * A non-empty list holds the traits that failed validation; a null or empty list with no
     * failure counts as all traits valid.
     */
    private fun logRuntime(logger: Logger, client: Client, traits: List<*>?, failure: Failure?) {
        if (failure != null) {
            logger.invoke(failure.asFailureException(), "Could not get runtime")
        } else {
            if (!traits.isNullOrEmpty())
                logger.invoke("Got %d invalid runtime trait(s): %s", traits.size, traits)
            else {
                logger.invoke("All runtime traits valid")
                // Readiness is taken from the capabilities cached on client.clientManager, not
                // from the runtime result, so it reflects whatever that manager holds when the
                // callback runs.
                val capabilities = client.clientManager.capabilities
                val readiness = capabilities?.readiness
                // A null capabilities object or null readiness fails the == true test and is
                // reported as not ready, with readiness printed as null.
                if (readiness?.ready == true) {
                    logger.invoke("Renbeza ready to process transactions in: %s -> %s", capabilities?.store, readiness)
                } else {
                    logger.invoke("Renbeza not ready to process transactions: %s", readiness)
                }
            }
        }
    }

    /**
     * The key type defaults to PASSWORD; other RenbezaKeyTypes can be requested the same way.
     */
    @JvmStatic fun getRenbezaKeySample(client: Client, type: RenbezaKeyType = RenbezaKeyTypes.PASSWORD, requestCode: Long? = null): Boolean {
        val logger = client.log
        // The requested key type is passed through to the call, and the returned key or failure
        // goes to logRenbezaKey.
        return GetRenbezaKey.call(client.configManager, type, requestCode) { key, failure ->
            logRenbezaKey(logger, key, failure)
        }
    }

    private fun logRenbezaKey(logger: Logger, key: RenbezaKey?, failure: Failure?) {
        if (failure != null) {
            logger.invoke(failure.asFailureException(), "Could not get Renbeza key")
        } else {
            // The pattern uses java.util.Formatter syntax: %tT prints expires as
            // hours:minutes:seconds and %<tL reuses that same argument for milliseconds, so four
            // arguments fill five placeholders, e.g. 14:03:07.250.
            logger.invoke("Got Renbeza key for POS server side encryption: (%s, %s, %tT.%<tL) -> %s", key?.type, key?.name, key?.expires, key)
        }
    }

    @JvmStatic fun getStoreSample(client: Client, requestCode: Long? = null): Boolean {
        val logger = client.log
        // No store reference is given, only the named requestCode, so the callback reports the
        // result as the configured store.
        return GetStore.call(client.configManager, requestCode = requestCode) { it, failure ->
            logConfiguredStore(logger, it, failure)
        }
    }

    /**
     * A null store without a failure is a valid answer and is logged as "No configured store"
     * rather than as an error.
     */
    private fun logConfiguredStore(logger: Logger, store: Store?, failure: Failure?) {
        if (failure != null) {
            logger.invoke(failure.asFailureException(), "Could not get configured store")
        } else {
            if (store == null)
                logger.invoke("No configured store")
            else
                logger.invoke("Got configured store: %s", store)
        }
    }

    @JvmStatic fun getStoresSample(client: Client, requestCode: Long? = null): Boolean {
        val logger = client.log
        // Called with no query and only the named requestCode; a null or empty list is logged as
        // "No stores".
        return GetStores.call(client.configManager, requestCode = requestCode) { it, failure ->
            logStores(logger, it, failure)
        }
    }

    private fun logStores(logger: Logger, stores: List<Store>?, failure: Failure?) {
        if (failure != null) {
            logger.invoke(failure.asFailureException(), "Could not get stores")
        } else {
            if (stores.isNullOrEmpty())
                logger.invoke("No stores")
            else
                logger.invoke("Got %d store(s): %s", stores.size, stores)
        }
    }

    fun getStoreByAcquirerStoreIdSample(client: Client, acquirerStoreId: String, nullable: Boolean = true, requestCode: Long? = 43): Boolean {
        val logger = client.log
        return GetStore.call(client.configManager, acquirerStoreIdReferenceOf(acquirerStoreId, nullable), requestCode) { it, failure ->
            logStoreByAcquirerStoreId(logger, acquirerStoreId, it, failure)
        }
    }

    private fun logStoreByAcquirerStoreId(logger: Logger, acquirerStoreId: String, store: Store?, failure: Failure?) {
        // Failure is tested first, so a failed call with a null store is logged as a failure and
        // not as "No such store".
        when {
            failure != null -> logger.invoke(failure.asFailureException(), "Could not get store by acquirer store id: '%s'", acquirerStoreId)
            store == null   -> logger.invoke("No such store: '%s'", acquirerStoreId)
            else            -> logger.invoke("Got store: '%s' = %s", acquirerStoreId, store)
        }
    }

    /**
     * Same flow as the acquirer-id lookup but with a numeric store id, built by
     * storeIdReferenceOf, and a default requestCode of 45.
     */
    fun getStoreByIdSample(client: Client, storeId: Long, nullable: Boolean = true, requestCode: Long? = 45): Boolean {
        val logger = client.log
        return GetStore.call(client.configManager, storeIdReferenceOf(storeId, nullable), requestCode) { it, failure ->
            logStoreById(logger, storeId, it, failure)
        }
    }

    private fun logStoreById(logger: Logger, storeId: Long, store: Store?, failure: Failure?) {
        when {
            failure != null -> logger.invoke(failure.asFailureException(), "Could not get store by store id: %s", storeId)
            store == null   -> logger.invoke("No such store: %s", storeId)
            else            -> logger.invoke("Got store: %s = %s", storeId, store)
        }
    }

    /**
     * Lookup by partner store id with a default requestCode of 44; each by-reference sample has
     * its own default code.
     */
    fun getStoreByPartnerStoreIdSample(client: Client, partnerStoreId: String, nullable: Boolean = true, requestCode: Long? = 44): Boolean {
        val logger = client.log
        return GetStore.call(client.configManager, partnerStoreIdReferenceOf(partnerStoreId, nullable), requestCode) { it, failure ->
            logStoreByPartnerStoreId(logger, partnerStoreId, it, failure)
        }
    }

    /**
     * The partner id is quoted in every message so an empty or blank id stays visible in the log.
     */
    private fun logStoreByPartnerStoreId(logger: Logger, partnerStoreId: String, store: Store?, failure: Failure?) {
        when {
            failure != null -> logger.invoke(failure.asFailureException(), "Could not get store by partner store id: '%s'", partnerStoreId)
            store == null   -> logger.invoke("No such store: '%s'", partnerStoreId)
            else            -> logger.invoke("Got store: '%s' = %s", partnerStoreId, store)
        }
    }

    /**
     * The query is passed positionally and echoed in every log line; an empty result is reported
     * as no match, not as an error.
     */
    fun getStoresByQuerySample(client: Client, query: String, requestCode: Long? = null): Boolean {
        val logger = client.log
        return GetStores.call(client.configManager, query, requestCode = requestCode) { it, failure ->
            logStoresByQuery(logger, query, it, failure)
        }
    }

    private fun logStoresByQuery(logger: Logger, query: String, stores: List<Store>?, failure: Failure?) {
        when {
            failure != null              -> logger.invoke(failure.asFailureException(), "Could not get stores matching '%s' query", query)
            stores.isNullOrEmpty()       -> logger.invoke("No stores matching '%s' query", query)
            else                         -> logger.invoke("Got %d store(s) matching '%s' query: %s", stores.size, query, stores)
        }
    }

    fun getStoresLinkedSample(client: Client, requestCode: Long? = null): Boolean {
        val logger = client.log
        // This is the same GetStores call as getStoresSample, differing only in linked =
        // true; the result is reported as linked stores.
        return GetStores.call(client.configManager, linked = true, requestCode = requestCode) { it, failure ->
            logLinkedStores(logger, it, failure)
        }
    }

    /**
     * Same three-way order as the other store loggers: failure, then null or empty list, then the
     * count and list.
     */
    private fun logLinkedStores(logger: Logger, stores: List<Store>?, failure: Failure?) {
        when {
            failure != null              -> logger.invoke(failure.asFailureException(), "Could not get linked stores")
            stores.isNullOrEmpty()       -> logger.invoke("No linked stores")
            else                         -> logger.invoke("Got %d linked store(s): %s", stores.size, stores)
        }
    }

}
