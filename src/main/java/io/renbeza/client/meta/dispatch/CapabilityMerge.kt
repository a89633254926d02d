/*
 * Merges two capability snapshots and decides whether the current capabilities need a refresh.
 * Each capability group is tied to one bit of an Int mask. mergeCapabilities prefers the base
 * value when both sides carry a group and takes the incoming value otherwise. It clears the bit
 * when the incoming side lacks the group, and the final mask is stored as the merged object's
 * defaulted field. The locale helpers derive a locale from the store's country, and the merge
 * appends it when the supported locales do not already contain it.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.domain.Country
import io.renbeza.client.meta.terminal.Store2
import java.util.Locale

/**
 * A null receiver counts as having every flag; a non-null receiver answers with its own
 * hasCapability check.
 */
internal fun RenbezaCapabilities?.hasCapability(capabilityFlag: Int): Boolean {
    return this == null || hasCapability(capabilityFlag)
}

/**
 * This negates the nullable check, so a null receiver lacks no flag.
 */
internal fun RenbezaCapabilities?.lacksCapability(capabilityFlag: Int): Boolean {
    return !hasCapability(capabilityFlag)
}

/**
 * Each flag is a distinct bit, so the flags combine into one Int mask and can be cleared with "and
 * flag.inv()", as mergeCapabilities does.
 */
const val PRIVILEGES_FLAG = 0x01
const val CONFIG_FLAG = 0x02
const val CAP_FLAG_4 = 0x04
const val LOCALES_FLAG = 0x08
const val SCHEMES_FLAG = 0x10
const val TIPPING_FLAG = 0x20
const val INTEGERS_FLAG = 0x40
const val COMPATIBILITY_FLAG = 0x80
const val STORE_FLAG = 0x100


internal fun isRefreshNeeded(base: RenbezaCapabilities?, request: ClientRequest?): Boolean {
    // A full-header request or a null base skips the freshness shortcut. Example: a base that is
    // ready, unrestricted and 600000 ms old is within 900000 ms, so the function returns false.
    if (request?.info?.descriptor?.fullHeader != true && base != null) {
        // Ready, unrestricted capabilities younger than 15 minutes need no refresh
        if (base.readiness?.ready == true && base.isUnrestricted() && (System.currentTimeMillis() - base.getTimestamp()) <= 900_000L) {
            return false
        }
    }
    // An explicitly incomplete request never asks for a refresh; a null request or a null state
    // falls through to true.
    if (request?.state?.complete == false) {
        return false
    }
    return true
}

internal fun mergeCapabilities(base: RenbezaCapabilities?, capabilities: RenbezaCapabilities?): RenbezaCapabilities? {
    if (base == null) return capabilities
    if (capabilities == null) return base
    // The mask starts from base's flags, and the steps below only ever clear bits.
    var flagsMask = base.getCapabilityFlags()
    // Takes the value from base when both have the flag; clears the flag when capabilities lack it
    fun <T> pickCapability(flag: Int, getter: (RenbezaCapabilities) -> T): T {
        val collection =
            if (capabilities.hasCapability(flag)) {
                if (base.hasCapability(flag)) {
                    base
                } else {
                    capabilities
                }
            } else {
                // Example: a base mask of 0x1F and capabilities without SCHEMES_FLAG leave 0x0F,
                // and the schemes still come from capabilities.
                flagsMask = flagsMask and flag.inv()
                capabilities
            }
        return getter(collection)
    }

    val config = pickCapability(CONFIG_FLAG, ConfigGetter)
    val privileges = pickCapability(PRIVILEGES_FLAG, PrivilegesGetter)
    val schemes = pickCapability(SCHEMES_FLAG, SchemesGetter)
    val locales = pickCapability(LOCALES_FLAG, LocalesGetter)
    val integers = pickCapability(INTEGERS_FLAG, IntegerSetGetter)
    val tipping = pickCapability(TIPPING_FLAG, TippingVariantsGetter)
    val compatibility = pickCapability(COMPATIBILITY_FLAG, CompatibilityGetter)

    val defaultScheme = capabilities.defaultScheme ?: base.defaultScheme

    // The incoming default scheme wins over base's, but it becomes null when it is not among the
    // merged schemes.
    val selectedDefaultScheme = schemes.find { it == defaultScheme }
    // A non-null incoming store always replaces base's and clears STORE_FLAG when capabilities
    // lack that flag. Otherwise base's store is kept and the mask is unchanged.
    val store = if (capabilities.store != null) {
        if (!capabilities.hasCapability(STORE_FLAG)) {
            flagsMask = flagsMask and STORE_FLAG.inv()
        }
        capabilities.store!!
    } else {
        base.store
    }

    val locale = matchLocale(store, locales)
    // Identity fields come only from capabilities; the nullable flags fall back to base.
    val combined = RenbezaCapabilities(
        client = capabilities.getClient(),
        id = capabilities.getId2(),
        partnerId = capabilities.partnerId,
        protocol = capabilities.getProtocol(),
        localDescriptor = capabilities.getLocalDescriptor(),
        authenticated = capabilities.authenticated ?: base.authenticated,
        locked = capabilities.locked ?: base.locked,
        terminal = config,
        paymentServiceProvider = capabilities.paymentServiceProvider ?: base.paymentServiceProvider,
        defaulted = flagsMask,
        privileges = privileges,
        defaultScheme = selectedDefaultScheme,
        supportedSchemes = schemes,
        supportedLocales = if (locale != null) locales + locale else locales,
        supportedTippingVariants = tipping,
        supportedActions = compatibility,
        supportedLocalisedTextIds = integers
    )
    // When nothing changed, the base object itself is returned.
    return if (combined == base) base else combined
}

internal fun getStoreLocale(store: Store2?): Locale? {

    // A null store, country or country locale gives null, and so does a blank language or the
    // undetermined tag "und".
    val countryLocale = store?.country?.locale() ?: return null

    if (countryLocale.language?.isNotBlank() == true && countryLocale.language != "und") {
        return countryLocale
    }
    return null

}

internal fun matchLocale(store: Store2?, supportedLocales: Collection<Locale>): Locale? {
    var storeLocale = getStoreLocale(store)
    if (storeLocale == null) {
        return null
    }

    val languages = supportedLocales.mapTo(ArrayList(supportedLocales.size)) { it.language }

    // Example: a store locale of fr_FR with supported {fr_CA} keeps fr_FR, because "fr" is
    // present. An unsupported language falls back to the country's "en" locale, or to plain
    // English.
    if (!languages.contains(storeLocale.language)) {
        val country = Country.Countries[storeLocale]
        storeLocale = if (country != null) {
            country.locale("en") ?: Locale.ENGLISH
        } else {
            Locale.ENGLISH
        }
    }

    // Only a locale that is not already supported exactly is returned, so the merge appends at
    // most one entry.
    if (storeLocale in supportedLocales) return null
    return storeLocale

}
