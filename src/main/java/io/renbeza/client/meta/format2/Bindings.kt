/*
 * Holds a locale's field bindings as a map from canonical field keys to Entry objects. Each entry
 * is either localised, with its display text ready, or raw, keeping its name and value for later
 * formatting. Most put methods run resolve, which formats dates, times, amounts and currencies
 * with the Localiser and passes other values to the delegate Resolver. With no localiser, most
 * values are stored raw, and setLocaliser later re-resolves them through putAll. Lookups
 * canonicalise the field, then read an entry's text or display, falling back to the humanized key
 * or a value the caller supplies.
 */
package io.renbeza.client.meta.format2

import io.renbeza.client.meta.format3.FieldTemplate
import io.renbeza.client.meta.format3.FormatTemplate
import io.renbeza.client.meta.format3.OptionalStyle
import io.renbeza.client.meta.format3.StyleSet
import io.renbeza.client.meta.format3.VarTrait
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.Objects
import kotlin.LazyThreadSafetyMode.NONE

/**
 * Implements Resolver, so it can serve as another instance's delegate. Iterating it yields
 * canonical keys in the order they were first stored.
 */
class Bindings @JvmOverloads constructor(
    val locale: Locale,
    val transactionState: BatchStatus,
    val state: StyleSet.State? = null,
    data: Map<String, Entry>? = null,
    private val delegate: Resolver? = null,
    localiser: Localiser? = null
) : Resolver, Iterable<String> {

    /**
     * Only putEntry increments this, when the entry it stores is not equal to the one it replaces.
     * A copy starts again at 0 and counts each entry copied into it.
     */
    @Volatile
    var version = 0
        private set

    /**
     * Changed only through setLocaliser. While it is null, resolve keeps most values raw.
     */
    var localiser: Localiser? = localiser
        private set

    /**
     * Built on the first applyTo call. NONE means there is no locking, so first use from several
     * threads at once may build more than one scanner.
     */
    private val helper by lazy(NONE) { ReflectiveScanner(this) }

    /**
     * Must be declared before the init block, which fills it through putAll.
     */
    private val values = LinkedHashMap<String, Entry>()

    /**
     * Computed once, from the constructor's locale.
     */
    val rightToLeft = ParseUtil.isRightToLeft(locale)

    val leftToRight = !rightToLeft

    init {
        // Rejects a state object that is also a BatchStatus.
        require(state !is BatchStatus) { "!$state" }

        // Goes through putAll, so raw entries in data are resolved with the constructor's
        // localiser.
        data?.let(::putAll)
    }

    /**
     * Takes the locale from the localiser, so the locale check in setLocaliser holds for this
     * localiser.
     */
    @JvmOverloads
    constructor(
        localiser: Localiser,
        transactionState: BatchStatus = BatchStatus.UNKNOWN,
        state: StyleSet.State? = null,
        data: Map<String, Entry>? = null,
        delegate: Resolver? = null
    ) : this(
        locale = localiser.locale,
        transactionState = transactionState,
        state = state,
        data = data,
        delegate = delegate,
        localiser = localiser
    )

    override operator fun iterator() = values.keys.iterator()

    /**
     * Canonicalises the trait's value before removing it.
     */
    fun removeField(field: VarTrait) {
        val key = ParseUtil.canonicalKey(field.value)
        values.remove(key)
    }

    /**
     * Compares the stored canonical keys with the template's field names as they stand.
     */
    fun keysOutside(template: FormatTemplate) =
        values.keys.filterNot { it in template.fieldNames }

    fun getEntry(field: String): Entry? {
        return values[ParseUtil.canonicalKey(field)]
    }

    /**
     * Replaces only the name and keeps the existing entry's display and localised flag. A missing
     * field gets a localised entry with no display. A null name does nothing, and resolve is not
     * run.
     */
    fun putName(field: String, name: String?): Bindings {
        if (name != null) {
            val entry = getEntry(field).let { entry ->
                if (entry == null) Entry(name, null, true)
                else Entry(name, entry.display, entry.isLocalised)
            }
            putEntry(field, entry)
        }
        return this
    }

    /**
     * Returns null for an unbound field. A byValue field gets the display. Other fields get the
     * text, or, when the text is null, either null (if the field has the optional trait) or the
     * humanized key. For example, TOTAL_DUE gives "TOTAL DUE".
     */
    fun resolve(field: FieldTemplate): String? {
        val key = ParseUtil.canonicalKey(field.fieldName)
        if (key !in values) return null

        val entry = getEntry(key)
        return if (entry == null) {
            if (field.byValue || field.hasTrait(OptionalStyle.name)) null else key.humanize()
        } else {
            val vs = entry.text
            val bs = entry.display
            if (field.byValue) bs
            else if (vs == null) {
                if (field.hasTrait(OptionalStyle.name)) null
                else key.humanize()
            } else vs
        }
    }

    /**
     * Uses the template's names without canonicalising them.
     */
    fun missingKeys(template: FormatTemplate) = template.fieldNames.filterNot(values::containsKey)

    /**
     * Formats the value through resolve, with no name.
     */
    fun putValue(field: String, value: Any?): Bindings {
        return putEntry(field, resolve(field, null, value))
    }

    /**
     * A non-null value makes a localised entry, with text from name and display parsed from value.
     * A null value makes a raw entry, which setLocaliser later re-resolves.
     */
    fun putWithName(field: String, name: String?, value: String?): Bindings {
        return putEntry(field, Entry(name, value, value is CharSequence))
    }

    /**
     * Stores a localised entry with no text. A null value removes the field.
     */
    fun putField(field: VarTrait, value: String?) {
        val key = ParseUtil.canonicalKey(field.value)
        if (value == null) values.remove(key)
        else values[key] = Entry(value)
    }

    /**
     * Skips null keys and null entries. Localised entries are stored as they are. Raw ones go
     * through resolve again with their name and value, so they are formatted once a localiser
     * exists.
     */
    fun putAll(data: Map<out String?, Entry?>): Bindings {
        data.forEach { (key, value0) ->
            if (key != null && value0 != null) {
                val field = ParseUtil.canonicalKey(key)
                val value = if (value0.isLocalised) value0 else value0.value.let { resolve(field, value0.name, it) }
                putEntry(field, value)
            }
        }
        return this
    }

    /**
     * The fallback humanizes the field exactly as given, not its canonical key.
     */
    fun textOf(field: String): String? {
        return getEntry(field)?.text ?: field.humanize()
    }

    /**
     * Prefers alt's text, then old's text, then alt humanized. With no alt, it uses old's text or
     * old humanized. For example, an unbound alt "NET_SUM" and an old entry whose text is "Net"
     * give "Net".
     */
    fun resolveKey(old: String, alt: String?): String {
        return if (alt == null) {
            getEntry(old)?.text ?: alt?.humanize() ?: old.humanize()
        } else {
            getEntry(alt)?.text ?: getEntry(old)?.text ?: alt?.humanize() ?: old.humanize()
        }
    }

    /**
     * A raw entry's display is "", so fallback applies only to unbound fields or to a null
     * display.
     */
    fun textOrDefault(field: String, fallback: String?): String? {
        return getEntry(field)?.display ?: fallback
    }

    /**
     * Uses alt's display when it is non-null, then old's display, then fallback.
     */
    fun resolveWithFallback(old: String, alt: String?, fallback: String?): String? {
        if (alt != null) {
            getEntry(alt)?.display?.let { return it }
        }
        return getEntry(old)?.display ?: fallback
    }

    fun localisedOf(field: String): String? {
        return getEntry(field)?.display
    }

    /**
     * Passes this map as data, so the copy fills its own map through putAll. The Entry objects are
     * shared, and locale, delegate and localiser carry over.
     */
    fun copyWith(
        transactionState: BatchStatus = this.transactionState,
        state: StyleSet.State? = this.state
    ) =
        Bindings(
            locale,
            transactionState,
            state,
            values,
            delegate,
            localiser
        )

    fun withTransactionState(transactionState: BatchStatus) = copyWith(transactionState = transactionState)

    fun copy() = copyWith()

    /**
     * An entry is either localised, dropping name and value but keeping text and display, or raw,
     * keeping name and value with null text and "" display. For a localised entry, text is the
     * name's string. Display parses a String value with ParseUtil.parse, uses toString for any
     * other value, and is null when there is no value.
     */
    class Entry(name: Any?, value: Any?, val isLocalised: Boolean) {

        val name: Any? = if (isLocalised) null else name

        constructor(value: Any?) : this(null, value, true)

        // The entry is localised only when value is a CharSequence.
        constructor(name: Any?, value: Any?) : this(name, value, value is CharSequence)

        // The text and display initialisers below read the constructor parameters, which shadow
        // these nulled properties.
        val value: Any? = if (isLocalised) null else value

        // "N/A" (any case) reads as empty text
        val text: String? = if (isLocalised && name != null) name.toString() else null
            get() = if (field.equals("N/A", true)) "" else field

        val display: String? = if (isLocalised) when {
            value is String -> ParseUtil.parse(value, true)
            value != null -> value.toString()
            else -> null
        } else ""
            get() = if (field.equals("N/A", true)) "" else field

        // Compares only text, display and the localised flag. Any two raw entries are therefore
        // equal whatever their name and value, and putEntry then leaves version as it is.
        override fun equals(other: Any?): Boolean {
            return other === this || (
                    other is Entry && text == other.text &&
                            display == other.display &&
                            this.isLocalised == other.isLocalised
                    )
        }

        override fun hashCode(): Int {
            return Objects.hash(text, display, this.isLocalised)
        }

        override fun toString(): String {
            return if (this.isLocalised) "$text=$display" else "$name?=$value"
        }
    }

    /**
     * The setLocaliser checks apply to the templated localiser.
     */
    fun applyTemplateFrom(localiser: Localiser, template: FormatTemplate? = null): Bindings {
        setLocaliser(localiser.withTemplate(template))
        return this
    }

    /**
     * Hands a non-null target to the scanner. A null target does nothing.
     */
    fun applyTo(target: Any?): Bindings {
        target?.let(helper::scanObject)
        return this
    }

    /**
     * Like putValue, but keeps the name, which resolve may localise.
     */
    fun putRaw(field: String, name: Any?, value: Any?): Bindings {
        return putEntry(field, resolve(field, name, value))
    }

    /**
     * A non-null value gives a localised entry with no text.
     */
    fun putPlain(field: String, value: String?): Bindings {
        return putWithName(field, null, value)
    }

    /**
     * Skips a null map and null keys. putName ignores null names.
     */
    fun putNames(names: Map<out String?, String?>?): Bindings {
        if (names != null) {
            names.forEach { (t, u) -> if (t != null) putName(t, u) }
        }
        return this
    }

    /**
     * A live view, so removing a key here removes its entry.
     */
    val keys: MutableSet<String>
        get() = values.keys

    /**
     * Throws NullPointerException for null and IllegalArgumentException when the locales differ.
     * Throws IllegalStateException when a different localiser is already set. Setting an equal
     * localiser again is allowed.
     */
    fun setLocaliser(localiser: Localiser?) {
        if (localiser == null) throw NullPointerException("!localiser")
        require(locale == localiser.locale) {
            "$locale != ${localiser.locale}"
        }
        check(this.localiser == null || this.localiser == localiser) {
            "${this.localiser} != $localiser"
        }
        this.localiser = localiser
        // Formats the entries that were stored raw before a localiser existed. Localised entries
        // stay as they are.
        putAll(values)
    }

    private infix fun <S, T> S?.tryBlock(block: S.() -> T?): T? {
        return try {
            if (this == null) null else block(this)
        } catch (ignore: Exception) {
            null
        }
    }

    /**
     * For example, TAX_RATE becomes "TAX RATE".
     */
    private fun String.humanize(): String = replace("_", " ")

    /**
     * Chooses a formatter by field name, in this order: exact DATE or TIME, an AMOUNT or
     * MONETARY_VALUE prefix, exact CURRENCY, and then the value's type. The pair holds the entry
     * value and its localised flag. A null value gives a localised "". With no localiser, most
     * fields keep the value raw and unlocalised.
     */
    override fun resolve(field: String, name: Any?, value: Any?): Entry {
        val loc = localiser
        val (first, second) =
            if (value == null) "" to true
            else if (field == "DATE") {
                // A Date or Number becomes epoch millis formatted by formatTime, and a String
                // passes through. Timed is formatted with its localized name. Any other type, or a
                // null format result for millis, gives a null display.
                if (loc == null) value to false
                else {
                    ((value as? Date)?.time ?:
                        (value as? Number)?.toLong() ?:
                        (value as? String) ?:
                        (value as? Localiser.Timed)?.let {
                            loc.formatTime(it.time, it.localizedName(loc))
                        }).let { v ->
                        val i = (v as? Long)
                        val ts = i?.let(loc::formatTime)
                        (if (i == null || ts == null) (v as? String) else ts) to true
                    }
                }
            } else if (field == "TIME") {
                // Same as DATE, but uses formatTimeWith.
                if (loc == null) value to false
                else {
                    ((value as? Date)?.time ?:
                        (value as? Number)?.toLong() ?:
                        (value as? String) ?:
                        (value as? Localiser.Timed)?.let {
                            loc.formatTimeWith(it.time, it.localizedName(loc))
                        }).let { v ->
                        val i = (v as? Long)
                        val ts = i?.let{loc.formatTimeWith(it)}
                        (if (i == null || ts == null) (v as? String) else ts) to true
                    }
                }
            } else if (field.startsWith("AMOUNT")) {
                (if (loc == null) value else (value as? Localiser.Amount2)?.let(loc::formatAmount)) to (loc != null)
            } else if (field.startsWith("MONETARY_VALUE")) {
                (if (loc == null) value else (value as? Localiser.Amount2)?.let{ loc.formatAmount(it.value, it.currency, 0) }) to (loc != null)
            } else if (field == "CURRENCY") {
                // Accepts a Currency, an Amount2's currency, or an ISO 4217 code string such as
                // "EUR". An unknown code gives null instead of throwing.
                val currency = when (value) {
                    is Currency -> value
                    is Localiser.Amount2 -> value.currency
                    is String -> try { Currency.getInstance(value) } catch (ignore: Exception) { null }
                    else -> null
                }
                (if (currency == null || loc == null) null else loc.currencySymbol(currency)) to
                        (loc != null)
            } else if (loc == null) {
                // Stays raw until setLocaliser triggers a re-resolve.
                value to false
            } else (when (value) {
                is Localiser.Timed -> loc.formatTime(value.time, value.localizedName(loc))
                is Localiser.Amount2 -> loc.formatAmount(value.value, value.currency)
                is Currency -> loc.currencySymbol(value)
                else -> {
                    // Exceptions from the delegate are swallowed and treated as no answer.
                    val delegated = try {
                        delegate?.resolve(field, name, value)
                    } catch (ignore: Exception) {
                        null
                    }
                    // The delegate's entry is returned as it is, skipping the name localisation
                    // below.
                    if (delegated != null) return delegated
                    loc.stringOf2(field, value)
                }
            }) to true
        // Keeps the original name when stringOf returns null.
        val finalName = if (loc == null) name
             else loc.stringOf(field, name) ?: name
        return Entry(finalName, first, second)
    }

    /**
     * Stores the entry under the canonical key. version increments when the key was absent or held
     * an entry not equal to this one.
     */
    fun putEntry(field: String, localised: Entry): Bindings {
        if (values.put(ParseUtil.canonicalKey(field), localised) != localised) {
            ++version
        }
        return this
    }

    /**
     * Ignores transactionState, state and localiser.
     */
    override fun equals(other: Any?): Boolean {
        return other === this || (
                other is Bindings && locale == other.locale &&
                        values == other.values
                )
    }

    override fun hashCode(): Int {
        return Objects.hash(locale, values)
    }

    override fun toString(): String {
        // "*" marks that no localiser is set.
        return "$locale${if (localiser == null) "*" else ""}:$transactionState=$values"
    }
}
