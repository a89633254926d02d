/*
 * Turns arbitrary values into entries of a PersistableBundle held by a BundleStore. appendValue
 * goes through appendChecked, which calls the appendEntry extension and reports a change by
 * comparing the bundle's top-level key count before and after. appendEntry picks a branch by
 * runtime type: known domain and platform types expand into dotted sub-keys, collections, arrays
 * and maps become nested bundles built in fresh BundleStores, builders are built first, and any
 * other value is stored as it is. newBuilder gives an empty instance with the same retained type.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.nullIfNotAvailable
import android.content.ComponentName
import android.os.PersistableBundle
import io.renbeza.client.ChunkedList
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.domain.CardToken
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.LoyaltyPolicy
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.RefundPolicy
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Tip
import io.renbeza.client.meta.bundle2.BundleStore
import io.renbeza.client.meta.format2.Bindings
import io.renbeza.client.meta.terminal.DefaultAcquirer
import io.renbeza.client.meta.terminal.LoyaltyTokenValue
import io.renbeza.client.meta.terminal.ReceiptTokenImpl
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.ServerTimestamp
import java.util.ConcurrentModificationException
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * An [OutputBuilder] that writes values into a [PersistableBundle] through a [BundleStore].
 *
 * @param retainedType The retained output type.
 */
class BundleOutput(

    private val retainedType: OutputType<out PersistableBundle?> = OutputTypes.BUNDLE,

    bundle: PersistableBundle? = null

) : OutputBuilder<PersistableBundle>(OutputTypes.BUNDLE, retainedType) {

    /**
     * A bundle passed to the constructor is handed to BundleStore; with null a new empty
     * PersistableBundle is created instead.
     */
    val store = BundleStore(if (bundle != null) bundle else PersistableBundle())

    /** @return true if value changed store, false if not */
    fun appendChecked(key: String, value: Any?, ifNull: Boolean, alternate: Boolean, raiseConcurrentModification: Boolean): Boolean {
        // Only the top-level key count is compared, so overwriting an existing key reports false
        // even if its value changed, and a null value skipped because ifNull is false also reports
        // false.
        val oldSize = store.bundle.size()
        try {
            store.appendEntry(key, value, ifNull = ifNull, alternate = alternate)
        } catch (e: ConcurrentModificationException) {
            // The retry passes true, so there is at most one retry and a second exception
            // propagates. The retry's own result is discarded; the outer oldSize, taken before the
            // first attempt, decides the result, so keys written by the failed attempt also count.
            if (raiseConcurrentModification)
                throw e // don't retry forever
            else
                appendChecked(key, value, ifNull = ifNull, alternate = alternate, raiseConcurrentModification = true)
        }
        return oldSize != store.bundle.size()
    }

    /**
     * Only retainedType is passed on, so the new builder starts with an empty bundle.
     */
    override fun newBuilder() = BundleOutput(retainedType)

    /**
     * Elements are stored in a child bundle under their index as a string. Nested calls use the
     * default ifNull of false, so null elements are skipped and leave gaps: listOf("a", null, "c")
     * gives keys "0" and "2". An empty child bundle is kept only when ifNull is set; otherwise
     * null is passed to put.
     */
    fun BundleStore.appendIterable(key: String, value: Iterable<*>, ifNull: Boolean, alternate: Boolean) {
        val store = BundleStore()
        // The local store shadows the class property, so elements go into the child store, not the
        // outer bundle.
        value.forEachIndexed { i, value -> store.appendEntry(i.toString(), value, alternate = alternate) }
        val bundle = store.bundle
        put(key, if (ifNull || !bundle.isEmpty) bundle else null)
    }

    /**
     * Writes a key/value pair into this store, expanding known types into dotted sub-keys.
     */
    fun BundleStore.appendEntry(key: String, value: Any?, ifNull: Boolean = false, alternate: Boolean = false, childIndex: Int? = null) {
        // Branches are tested top to bottom, so a value matching several types takes the first
        // match. Branches that return write their own sub-keys; only the fall-through and the
        // CallbackOutput and Output branches reach the single put at the end.
        val entryValue: Any? = when {
            // A null value writes nothing unless ifNull is set, in which case the string "null" is
            // stored.
            value == null -> if (!ifNull) return else "null"
            value is CallbackOutput -> builder(value, alternate, childIndex).build()
            // The builder is built, then its result goes back through this method with the same
            // flags, so it is expanded like any other value.
            value is OutputBuilder<*> -> return appendEntry(key, value.build(), ifNull, alternate, childIndex)
            // Output values convert themselves using this builder's outputType.
            value is Output -> value.toOutput(outputType, alternate, childIndex)
            value is Country -> {
                put(key + ".alpha2", value.alpha2)
                put(key + ".alpha3", value.alpha3)
                put(key + ".numeric", value.numeric)
                // Goes through appendEntry with the default ifNull of false, so a null language
                // writes no key.
                appendEntry(key + ".language", value.language)
                // If formatCountry returns null the display key is skipped; keys already written
                // stay in place. The other formatted display keys below behave the same way.
                put(key + ".display", formatCountry(value) ?: return)
                return
            }
            value is Currency -> {
                put(key + ".code", value.currencyCode)
                put(key + ".numeric", value.numericCode)
                put(key + ".display", formatCurrency(value) ?: return)
                return
            }
            value is Date -> {
                // A Date is stored three ways: epoch milliseconds, ServerTimestamp's format, and
                // Date.toString, which uses the JVM default time zone.
                put(key + ".time", value.time)
                put (key + ".timeUtc", ServerTimestamp.format(value))
                put (key + ".timeLocal", value.toString())
                put(key + ".display", formatDate(value) ?: return)
                return
            }
            value is TimeZone -> {
                put(key + ".id", value.id)
                put(key + ".observesDaylightTime", value.observesDaylightTime())
                put(key + ".display", formatTimeZone(value) ?: return)
                return
            }
            value is Amount -> {
                // The amount is stored in minor units. For key "total" this writes "total.value",
                // "total.currency.code", "total.currency.numeric", "total.currency.display" if
                // formatted, and "total.display" if formatted.
                put(key + ".value", value.minor)
                appendEntry(key + ".currency", value.currency)
                put(key + ".display", formatAmount(value) ?: return)
                return
            }
            value is Tip -> {
                appendEntry(key + ".amount", value.amount)
                put(key + ".employeeReference", value.employeeReference)
                return
            }
            value is DefaultAcquirer -> {
                put(key + ".processor", value.processor)
                put(key + ".name", value.name)
                put(key + ".acquirerTerminalId", value.acquirerTerminalId.nullIfNotAvailable())
                put(key + ".acquirerStoreId", value.acquirerStoreId.nullIfNotAvailable())
                value.id.also { put(key + ".id", it.nullIfNotAvailable()) }
                return
            }
            value is LoyaltyPolicy -> {
                value.supported.also { put(key + ".supported", it) }
                return
            }
            value is RefundPolicy -> {
                value.linked.also { put(key + ".linked", it) }
                return
            }
            value is CancellationPolicy -> {
                put(key + ".latest", value.latest)
                put(key + ".interval", value.interval)
                appendEntry(key + ".deadline", value.deadline)
                return
            }
            value is CancellationPolicy.Deadline -> {
                put(key + ".hour", value.hour)
                value.minute.also { put(key + ".minute", value.minute) }
                return
            }
            value is PaymentServiceProvider -> {
                put(key + ".id", value.id)
                value.name.also { put(key + ".name", value.name) }
                return
            }
            value is ChunkedList.Chunk -> {
                put(key + ".chunk", value.chunk)
                put(key + ".start", value.start)
                put(key + ".end", value.end)
                put(key + ".last", value.last)
                value.capped.also { put(key + ".capped", it) }
                return
            }
            value is CallbackRecord.ThreadInfo -> {
                put(key + ".id", value.id)
                put(key + ".name", value.name)
                // These flags are written only when true, so a missing key means false.
                if (value.unexpected) put(key + ".unexpected", true)
                if (value.main) put(key + ".main", true)
                return
            }
            value is Locale -> {
                put(key + ".country", value.country)
                value.language.also { put(key + ".language", it) }
                return
            }
            value is Bindings.Entry -> {
                put(key + ".name", value.text)
                value.display.also { put(key + ".value", it) }
                return
            }
            value is LoyaltyTokenValue -> {
                put(key + ".token", value.token)
                put(key + ".partialPan", value.partialPan)
                appendEntry(key + ".scheme", value.scheme)
                appendEntry(key + ".aid", value.aid)
                return
            }
            value is ReceiptTokenImpl -> {
                put(key + ".token", value.token)
                appendEntry(key + ".scheme", value.scheme)
                return
            }
            value is CardToken -> {
                put(key + ".token", value.token)
                appendEntry(key + ".paymentServiceProvider", value.provider)
                return
            }
            value is Scheme -> {
                put(key + ".id", value.id)
                value.name.also { put(key + ".name", value.name) }
                return
            }
            value is ServerTimestamp -> {
                // Each Date here expands to its own .time, .timeUtc, .timeLocal and .display
                // sub-keys, so "ts" yields "ts.server.time", "ts.device.time", "ts.estimated.time"
                // and so on.
                appendEntry(key + ".server", Date(value.serverTime))
                appendEntry(key + ".device", Date(value.deviceTime))
                appendEntry(key + ".estimated", Date(value.toServerTime()))
                appendEntry(key + ".timeZone", value.timeZone)
                value.skew().also { put(key + ".skew", it) }
                return
            }
            value is RenbezaTargetApp -> {
                put(key + ".packageName", value.packageName)
                put(key + ".name", value.name)
                put(key + ".variant", value.variant)
                put(key + ".target", value.target)
                value.app.also { put(key + ".app", it) }
                return
            }
            value is LocalizedMessage -> {
                put(key + ".code", value.messageCode)
                put(key + ".message", value.message)
                // The locale expands to .locale.country and .locale.language.
                return appendEntry(key + ".locale", value.locale)
            }
            // The first element goes under .name and the second under .value; a null element
            // writes nothing because ifNull defaults to false.
            value is Pair<*, *> -> {
                appendEntry(key + ".name", value.first)
                return appendEntry(key + ".value", value.second)
            }
            value is ComponentName -> {
                put(key + ".packageName", value.packageName)
                value.className.also { put(key + ".className", it) }
                return
            }
            // Named, Enum and Class values collapse to a single name string stored directly under
            // key, with no sub-keys.
            value is Named -> {
                put(key, value.name)
                return
            }
            value is Enum<*> -> {
                put(key, value.name)
                return
            }
            value is Class<*> -> {
                put(key, value.name)
                return
            }
            // Here ifNull decides only what happens to an empty container, not to null elements.
            // Primitive arrays are boxed through asList so that every array type takes the same
            // path.
            value is Collection<*> -> return appendIterable(key, value, ifNull, alternate)
            value is Array<*> -> return appendIterable(key, value.asList(), ifNull, alternate)
            value is IntArray -> return appendIterable(key, value.asList(), ifNull, alternate)
            value is LongArray -> return appendIterable(key, value.asList(), ifNull, alternate)
            value is ByteArray -> return appendIterable(key, value.asList(), ifNull, alternate)
            value is ShortArray -> return appendIterable(key, value.asList(), ifNull, alternate)
            value is DoubleArray -> return appendIterable(key, value.asList(), ifNull, alternate)
            value is CharArray -> return appendIterable(key, value.asList(), ifNull, alternate)
            value is BooleanArray -> return appendIterable(key, value.asList(), ifNull, alternate)
            value is Map<*, *> -> {
                val store = BundleStore()
                // Map keys become strings via toString, so two keys with the same string form
                // collide and the later entry wins. Unlike appendIterable, the entry's position is
                // passed as childIndex. Null values are skipped.
                value.entries.forEachIndexed { i, v -> store.appendEntry(v.key.toString(), v.value, alternate = alternate, childIndex = i) }
                val bundle = store.bundle
                put(key, if (ifNull || !bundle.isEmpty) bundle else null)
                return
            }
            else -> value
        }
        // Values matching no branch are handed to put unchanged; whether that type can be stored
        // is left to BundleStore.
        put(key, entryValue)
    }

    /** @return true if value changed store, false if not */
    override fun appendValue(key: String, value: Any?, ifNull: Boolean, alternate: Boolean): Boolean {
        // The first attempt allows a single retry on ConcurrentModificationException.
        return appendChecked(key, value, ifNull, alternate, raiseConcurrentModification = false)
    }

    /**
     * Returns whatever store.bundle currently holds, including everything appended so far.
     */
    override fun buildValue() = store.bundle

    override fun toString(): String {
        return "$outputType=$store"
    }

}
