/*
 * Extension helpers over Capabilities, Client and ClientManager that answer common questions about
 * a connected terminal. Readiness queries go through ClientManager.connect, whose callback
 * receives the capabilities and a failure and passes on only the readiness. Currency, locale and
 * language helpers derive values from the terminal's store and supported sets, falling back to
 * supplied defaults or English. supportedAction combines the per-class action table with the
 * terminal's loyalty policy. The card helpers collect AIDs, names and schemes into caller-supplied
 * collections. Most helpers accept a null receiver and then return null, false or an empty result.
 */
@file:JvmName("CapabilitiesUtil")

package io.renbeza.client

import io.renbeza.client.domain.defaultCurrency
import io.renbeza.client.domain.AcquirerTerminal
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Country.Countries
import io.renbeza.client.domain.Currencies
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Store
import io.renbeza.client.transaction.LoyaltyTransaction
import java.util.Currency
import java.util.Locale

fun Client.readiness(callback: CallerCallback<Readiness?>) = clientManager.readiness(callback)

fun ClientManager.readiness(callback: CallerCallback<Readiness?>) = connect(callback::notifyReadiness)

/**
 * When connect supplies no capabilities, the caller gets a null readiness together with whatever
 * failure was reported.
 */
private fun CallerCallback<Readiness?>.notifyReadiness(given: Capabilities?, failure: Failure?) {
    invoke(given?.readiness, failure)
}

// destructuring support for Readiness
operator fun Readiness.component1(): Boolean = ready

operator fun Readiness.component2(): Boolean = authenticated

operator fun Readiness.component3(): Boolean = configured

operator fun Readiness.component4(): Boolean = quarantined

operator fun Readiness.component5(): Boolean = locked

operator fun Readiness.component6(): Long = created

operator fun Readiness.component7(): ClientCompatibility = terminal

@Deprecated("As of 1.5.4, use Readiness?.ready", ReplaceWith("readiness?.ready"))
fun Capabilities?.ready(): Boolean? = this?.readiness?.ready

@Deprecated("As of 1.5.3, use Client.ready(CallerCallback) that will establish a connection if need be before testing if ready", ReplaceWith("ready { ready, failure -> }"))
fun Client?.ready(): Boolean? = this?.clientManager.ready()

@Deprecated("As of 1.5.3, use ClientManager.ready(CallerCallback) that will establish a connection if need be before testing if ready", ReplaceWith("ready { ready, failure -> }"))
fun ClientManager?.ready(): Boolean? = this?.capabilities.ready()

@Deprecated("As of 1.5.4, use Client.readiness(CallerCallback)", ReplaceWith("readiness { readiness, failure -> }"))
fun Client.ready(callback: CallerCallback<Boolean?>) = clientManager.ready(callback)

@Deprecated("As of 1.5.4, use ClientManager.readiness(CallerCallback)", ReplaceWith("readiness { readiness, failure -> }"))
fun ClientManager.ready(callback: CallerCallback<Boolean?>) = connect(callback::notifyReady)

private fun CallerCallback<Boolean?>.notifyReady(given: Capabilities?, failure: Failure?) {
    // A null given reaches the deprecated Capabilities?.ready(), which yields null rather than
    // false.
    invoke(given.ready(), failure)
}

fun Capabilities?.defaultCurrency() = this?.terminal.defaultCurrency()

/**
 * The default is resolved only when the terminal itself has no default currency.
 */
fun Capabilities?.defaultCurrency(default: Any?) = defaultCurrency() ?: Currencies.of(default)

/**
 * The requested code wins only if the terminal lists that currency; an unknown or unsupported code
 * falls through to Currencies.of(default), which is not checked against the supported set.
 */
fun Capabilities?.currency(code: Any?, default: Any?): Currency? {
    val locale = Currencies[code]

    if (locale != null) {
        if (this?.terminal?.supportedCurrencies?.find { it == locale } != null) {
            return locale
        }
    }

    return Currencies.of(default)
}

/**
 * Returns null when there is no store country or its locale has a blank language, so callers'
 * fallbacks apply.
 */
fun Capabilities?.defaultLocale(): Locale? = this?.terminal?.store?.country?.locale()?.takeIf { !it.language.isNullOrBlank() }

fun Capabilities?.defaultLocale(other: Locale?) = defaultLocale() ?: other

fun Capabilities?.supportedCountries(): Set<Country> {
    val supported = this?.supportedLocales

    if (supported != null) {
        // LinkedHashSet keeps the first-seen order and drops repeats, so en-GB and cy-GB yield one
        // country; locales with no matching country are skipped.
        val countries = LinkedHashSet<Country>()
        for (locale in supported) {
            val country = Countries[locale]
            if (country != null) {
                countries.add(country)
            }
        }
        return countries
    } else {
        return emptySet()
    }
}

fun Capabilities?.supportedLanguages(): Set<String> {
    val supported = this?.supportedLocales

    if (supported != null) {
        val languages = LinkedHashSet<String>()
        for (locale in supported) {
            // Blank languages are skipped, and repeated languages from several locales appear
            // once.
            locale.language.takeIf { it.isNotBlank() }?.let(languages::add)
        }
        return languages
    } else {
        return emptySet()
    }
}

/**
 * Example: locales en-GB, en-US, de-DE with moreThanOneCountry true give de-DE, en, en-GB, en-US,
 * since only English spans two countries. With false, every language qualifies and de is added as
 * well. English is always present, and the result is sorted by tag text.
 */
@JvmOverloads
fun Capabilities?.supportedLanguageTags(moreThanOneCountry: Boolean = false): Set<String> {
    if (this == null) {
        return emptySet()
    }

    // all full locales
    val fullLocales = supportedLocales.map(Locale::toLanguageTag)

    // languages, optionally only those with more than one country
    val multiLocales = supportedLocales
        .groupBy(Locale::getLanguage)
        .filterValues { it.size > if (moreThanOneCountry) 1 else 0 }
        .keys
        .map { Locale(it).toLanguageTag() }

    // always include english
    val englishTag = Locale.ENGLISH.toLanguageTag()

    return (fullLocales + multiLocales + englishTag).toSortedSet()
}

@JvmOverloads
fun Capabilities?.supportedLanguageNames(includeCountry: Boolean = false) =
    this?.supportedLocales?.associate {
        val code = if (includeCountry) it.toString() else it.language
        val name = if (includeCountry) it.getDisplayName(it) else it.getDisplayLanguage(it)
        Pair(code, name.capitalize(it))
    }.orEmpty()

fun Capabilities.supportedLocale() = supportedLocale(terminal?.store)

fun Capabilities.supportedLocale(store: Store?) = supportedLocale(store?.country?.locale())

/**
 * A null locale falls back to the JVM default. If its language is not supported, the country's
 * locale with English as the language is used, and an unknown country ends in Locale.ENGLISH.
 */
fun Capabilities.supportedLocale(locale: Locale?): Locale =
    (locale ?: Locale.getDefault())?.let {
        if (supportedLanguages().contains(it.language)) it else Countries[it]?.locale(Locale.ENGLISH.language)
    } ?: Locale.ENGLISH

@JvmOverloads
fun Capabilities.supportedAction(action: Action<*>, includePolicy: Boolean = true): ClientCompatibility {
    val clazz = action.javaClass
    var compatibility = ClientCompatibility.FULL

    // find the most restricting policy capabilities level
    for ((policyClass, classCompatibility) in supportedActions) {
        if (policyClass.isAssignableFrom(clazz)) {
            compatibility = compatibility.coerceAtMost(classCompatibility)

            if (compatibility == ClientCompatibility.NONE) {
                break
            }
        }
    }

    // if the action is a loyalty transaction, the terminal's loyalty policy may restrict it further
    if (includePolicy && compatibility != ClientCompatibility.NONE && action is LoyaltyTransaction) {
        terminal?.loyaltyPolicy?.supported?.let {
            compatibility = compatibility.coerceAtMost(it)
        }
    }

    return compatibility
}

@JvmOverloads
fun Request.supportedAction(includePolicy: Boolean = true) = capabilities.supportedAction(action, includePolicy)

internal fun Capabilities?.cardApplicationIds(): LinkedHashSet<String> = cardApplicationIds(LinkedHashSet<String>())

/**
 * Appends to the caller's collection and returns it; with no capabilities, terminal or AID map,
 * out comes back unchanged.
 */
internal inline fun <C : MutableCollection<String>> Capabilities?.cardApplicationIds(
    out: C
): C {
    this?.terminal?.supportedApplicationIds?.let {
        out.addAll(it.keys)
    }

    return out
}

internal fun Capabilities?.cardNames(): LinkedHashSet<String> = cardNames(LinkedHashSet<String>())

/**
 * Names are added per AID, so a List output can hold duplicates where a set would not.
 */
internal inline fun <C : MutableCollection<String>> Capabilities?.cardNames(
    out: C
): C {
    this?.terminal?.supportedApplicationIds?.forEach { (_, aid) ->
        out.add(aid.name)
    }

    return out
}

/**
 * Goes through the get(aid) operator, so the lookup uses the terminal's supportedOrNull.
 */
internal fun Capabilities?.cardName(aid: String): String? = this?.get(aid)?.name

internal fun Capabilities?.cardSchemes(): LinkedHashSet<String> = cardSchemes(LinkedHashSet<String>())

internal inline fun <C : MutableCollection<String>> Capabilities?.cardSchemes(
    out: C
): C {
    // AIDs without a scheme contribute nothing.
    this?.terminal?.supportedApplicationIds?.forEach { (_, aid) ->
        aid.scheme?.let(out::add)
    }

    return out
}

internal fun Capabilities?.cardScheme(aid: String): String? = this?.get(aid)?.scheme

/**
 * Resolves through ClientManager to Capabilities, giving false when any link in the chain is null.
 */
fun Client?.contains(action: Class<Action<*>>): Boolean = this?.clientManager.contains(action)

fun Client?.contains(privilege: Privilege): Boolean = this?.clientManager.contains(privilege)

fun ClientManager?.contains(action: Class<Action<*>>): Boolean = this?.capabilities.contains(action)

fun ClientManager?.contains(privilege: Privilege): Boolean = this?.capabilities.contains(privilege)

/**
 * The member contains operator takes precedence over this extension, so the call does not recurse;
 * a null receiver yields false through the == true check.
 */
fun Capabilities?.contains(action: Class<Action<*>>): Boolean = this?.contains(action) == true

fun Capabilities?.contains(privilege: Privilege): Boolean = this?.contains(privilege) == true

fun Capabilities?.acquirerTerminal(processor: PaymentProcessor): AcquirerTerminal? = this?.terminal?.acquirerTerminal(processor)

// parses a language tag, falling back to the given locale when blank or not parsable
fun String?.toLocale(locale: Locale? = null): Locale? = try {
    if (isNullOrBlank()) locale else Locale.forLanguageTag(trim())
} catch (e: Exception) {
    locale
}
