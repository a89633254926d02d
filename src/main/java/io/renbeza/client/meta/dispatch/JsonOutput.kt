/*
 * Builds a JSON object as text in a StringBuilder, one named value at a time. appendValue hands
 * each value to appendJson, which calls valueToJson and appends the result, choosing "{" as the
 * prefix for the first value and "," for later ones. valueToJson picks a shape from the value's
 * runtime type through one if/else chain and recurses for nested fields, collection elements, map
 * entries and bundle entries. buildValue closes the object, so it must come after all appends. A
 * ConcurrentModificationException raised while serializing leads to exactly one retry.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.available
import io.renbeza.client.ifAvailable
import io.renbeza.client.notAvailable
import android.content.ComponentName
import android.os.PersistableBundle
import io.renbeza.client.ChunkedList
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.domain.CardToken
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.LoyaltyPolicy
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.RefundPolicy
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Tip
import io.renbeza.client.meta.format2.Bindings
import io.renbeza.client.meta.logging.JsonUtil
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
 * A JSON output generator implementation.
 *
 * ## Implementation Note
 *
 * A [ConcurrentModificationException] thrown when serializing a value is retried once.
 */
internal class JsonOutput (
    type: OutputType<out String?> = OutputTypes.JSON,
    json: StringBuilder? = null
) : OutputBuilder<String>( OutputTypes.JSON, type ) {

    /**
     * Buffer that every append writes into; when a StringBuilder is passed to the constructor,
     * output goes into that caller-owned builder instead of a new one.
     */
    @JvmField
    val json: StringBuilder = json ?: StringBuilder()

    override fun appendValue(name: String, value: Any?, ifNull: Boolean, alternate: Boolean): Boolean {
        // A state of 0 means the first value, so the prefix opens the object; later values get a
        // comma. Strings are quoted, and the call is a first attempt with retry false.
        return appendJson(name, value, if (state == 0) "{" else ",", (value is CharSequence), ifNull, alternate, false)
    }

    override fun newBuilder(): JsonOutput {
        // Only the output type is carried over, so the new builder starts with its own empty
        // buffer.
        return JsonOutput(outputType)
    }

    /** Serializes the specified iterable into an array and returns it, or `null` if empty and [ifNull] is `false`. */
    fun iterableToJson(value: Iterable<*>, ifNull: Boolean, alternate: Boolean): CharSequence? {
        val builder = StringBuilder().append('[')
        // The first element gets an empty prefix and the rest get a comma, so listOf(1, 2) yields
        // "[1,2]". Elements use the default ifNull of true, so a null element becomes null rather
        // than being dropped.
        value.withIndex().forEach { (index, element) -> builder.append(valueToJson(null, element, alternate, index, if (index == 0) "" else ",")) }
        // A length of 1 means only "[" was written, so the input was empty. That case returns null
        // unless ifNull is set, and the caller then drops the whole entry.
        return if (builder.length > 1 || ifNull) builder.append(']') else null
    }

    /** Converts the specified object to JSON and returns that string representation. */
    fun valueToJson(name: String?, value: Any?, alternate: Boolean = false, index: Int? = null, prefix: String = ",", quote: Boolean = (value is CharSequence), ifNull: Boolean = true): String {
        var string: CharSequence
        // A String for which notAvailable() is true is handled like null below. It is dropped when
        // ifNull is false and emitted as quoted text otherwise.
        val trimmed = (value as? String)?.let { it.notAvailable() } ?: false
        if (value == null || trimmed) {
            if (!ifNull) {
                return ""
            } else if (value == null) {
                string = "null"
            } else {
                string = "\"$value\""
            }
        } else if (value is CallbackOutput) {
            // The branches are tested in order, so a value matching several types takes the first
            // matching branch. Here the text from builder(...).build() is inserted without further
            // conversion.
            string = this.builder(value, alternate, index).build()
        } else if (value is OutputBuilder<*>) {
            // The built result is serialized again by its own type, with an empty prefix so that
            // no comma lands inside the value.
            string = valueToJson(null, value.build(), alternate, index, "")
        } else if (value is Output) {
            string = value.toOutput(this.outputType, alternate, index)
        } else if (value is Country) {
            // The language is nested through a recursive call. "display" is added and the object
            // closed only when formatCountry returns non-null; otherwise the object is closed
            // right after language.
            var s = "{\"alpha2\":\"${value.alpha2}\",\"alpha3\":\"${value.alpha3}\",\"numeric\":${value.numeric},\"language\":${valueToJson(null, value.language, false, null, "")}"
            string = formatCountry(value)?.let { s + ",\"display\":${JsonUtil.quote(it)}}" } ?: "$s}"
        } else if (value is Currency) {
            var s = "{\"code\":\"${value.currencyCode}\""
            s += ",\"numeric\":${value.numericCode}"
            string = formatCurrency(value)?.let { s + ",\"display\":${JsonUtil.quote(it)}}" } ?: "$s}"
        } else if (value is Date) {
            // time holds epoch milliseconds, timeUtc comes from ServerTimestamp.format and
            // timeLocal from Date.toString(). An optional display follows, as for Country.
            var s = "{\"time\":${value.time},\"timeUtc\":\"${ServerTimestamp.format(value)}\",\"timeLocal\":${JsonUtil.quote(value.toString())}"
            string = formatDate(value)?.let { s + ",\"display\":${JsonUtil.quote(it)}}" } ?: "$s}"
        } else if (value is TimeZone) {
            var s = "{\"id\":\"${value.id}\""
            s += ",\"observesDaylightTime\":${value.observesDaylightTime()}"
            string = formatTimeZone(value)?.let { s + ",\"display\":${JsonUtil.quote(it)}}" } ?: "$s}"
        } else if (value is Amount) {
            var s = "{\"value\":${value.minor},\"currency\":${valueToJson(null, value.currency, false, null, "")}"
            string = formatAmount(value)?.let { s + ",\"display\":\"$it\"}" } ?: "$s}"
        } else if (value is Tip) {
            var s = ""
            s += "{\"amount\":${valueToJson(null, value.amount, false, null, "")}"
            // The closing brace is part of the employeeReference text and the let block returns s,
            // so a null reference falls to the elvis and closes the object without that key.
            string = value.employeeReference?.let { s += ",\"employeeReference\":${JsonUtil.quote(it)}}"
            s } ?: "$s}"
        } else if (value is DefaultAcquirer) {
            // The id carries its own trailing comma, so processor follows it directly, and an
            // unavailable id leaves the object starting at processor. Below, name is written only
            // when it differs from the processor's name.
            val id = value.id.ifAvailable { "\"id\":\"$it\"," } ?: ""
            var s = "{$id\"processor\":\"${value.processor}\""
            if (value.name.available() && value.name != value.processor.name) s += ",\"name\":\"${value.name}\""
            if (value.acquirerTerminalId.available()) s += ",\"acquirerTerminalId\":\"${value.acquirerTerminalId}\""
            if (value.acquirerStoreId.available()) s += ",\"acquirerStoreId\":\"${value.acquirerStoreId}\""
            s += "}"
            string = s
        } else if (value is LoyaltyPolicy) {
            // A null supported value prints as the literal null, because the let yields null and a
            // Kotlin template renders that as "null". processor is written only in alternate mode.
            var s = "{\"derived\":${value.derived},\"supported\":${value.supported?.let { "\"${value.supported}\"" }}"
            if (alternate && value.processor != null) {
                s += ",\"processor\":\"${value.processor}\"}"
            } else {
                s += "}"
            }
            string = s
        } else if (value is RefundPolicy) {
            // Same shape as LoyaltyPolicy, with linked in place of supported.
            var s = "{\"derived\":${value.derived},\"linked\":${value.linked?.let { "\"${value.linked}\"" }}"
            if (alternate && value.processor != null) {
                s += ",\"processor\":\"${value.processor}\"}"
            } else {
                s += "}"
            }
            string = s
        } else if (value is CancellationPolicy) {
            var s = "{\"derived\":${value.derived},\"latest\":${value.latest?.let { "\"${value.latest}\"" }}"
            // The deadline goes through the Deadline branch, so 17:30 becomes
            // "deadline":{"hour":17,"minute":30}. interval is written raw.
            if (value.deadline != null) s += ",\"deadline\":${valueToJson(null, value.deadline, false, null, "")}"
            if (value.interval != null) s += ",\"interval\":${value.interval}"
            if (alternate && value.processor != null) {
                s += ",\"processor\":\"${value.processor}\"}"
            } else {
                s += "}"
            }
            string = s
        } else if (value is CancellationPolicy.Deadline) {
            string = "{\"hour\":${value.hour},\"minute\":${value.minute}}"
        } else if (value is BatchType) {
            string = "\"$value\""
        } else if (value is ChunkedList.Chunk) {
            string = "{\"chunk\":${value.chunk},\"start\":${value.start},\"end\":${value.end},\"last\":${value.last},\"capped\":${value.capped}}"
        } else if (value is CallbackRecord.ThreadInfo) {
            var s = "{\"id\":${value.id},\"name\":${valueToJson(null, value.name, false, null, "")}"
            if (value.unexpected) s += ",\"unexpected\":true"
            if (value.main) s += ",\"main\":true"
            string = s + "}"
        } else if (value is Scheme) {
            var s = "{\"id\":${value.id}"
            string = if (value.name.notAvailable()) s + "}" else s + ",\"name\":\"${value.name}\"}"
        } else if (value is ServerTimestamp) {
            // Each of the three instants is wrapped in a Date and serialized through the Date
            // branch. The skew is written as a raw number.
            val serverTimestamp = valueToJson(null, Date(value.serverTime), false, null, "")
            val deviceTimestamp = valueToJson(null, Date(value.deviceTime), false, null, "")
            val estimatedTimestamp = valueToJson(null, Date(value.toServerTime()), false, null, "")
            val timeZone = valueToJson(null, value.timeZone, false, null, "")
            val timestampSkew = value.skew()
            string = "{\"server\":$serverTimestamp,\"device\":$deviceTimestamp,\"estimated\":$estimatedTimestamp,\"timeZone\":$timeZone,\"skew\":$timestampSkew}"
        } else if (value is RenbezaTargetApp) {
            var s = "{\"packageName\":\"${value.packageName}\",\"target\":\"${value.target}\",\"app\":\"${value.app}\""
            // name and variant are written together, and only when variant is available.
            if (value.variant.notAvailable()) {
                s += "}"
            } else {
                s += ",\"name\":\"${value.name}\",\"variant\":\"${value.variant}\"}"
            }
            string = s
        } else if (value is Locale) {
            string = "{\"country\":\"${value.country}\",\"language\":\"${value.language}\"}"
        } else if (value is Bindings.Entry) {
            val type = value.text
            val display = value.display
            // text becomes "name" and display becomes "value". Either key is omitted when its part
            // is null, and when both are null the result is the bare literal null.
            string = when {
                type == null && display == null -> "null"
                type == null -> "{\"value\":\"$display\"}"
                display == null -> "{\"name\":\"$type\"}"
                else -> "{\"name\":\"$type\",\"value\":\"$display\"}"
            }
        } else if (value is LoyaltyTokenValue) {
            val scheme = valueToJson(null, value.scheme, false, null, "")
            // The partial PAN is quoted through JsonUtil, while token is inserted between plain
            // quotes.
            val pan = JsonUtil.quote(value.partialPan)
            val aid = valueToJson(null, value.aid, false, null, "")
            string = "{\"token\":\"${value.token}\",\"scheme\":$scheme,\"partialPan\":$pan,\"aid\":$aid}"
        } else if (value is PaymentServiceProvider) {
            var s = "{\"id\":\"${value.id}\""
            if (value.name.notAvailable()) {
                s += "}"
            } else {
                s += ",\"name\":\"${value.name}\"}"
            }
            string = s
        } else if (value is CardToken) {
            val provider = valueToJson(null, value.provider, false, null, "")
            string = "{\"token\":\"${value.token}\",\"provider\":$provider}"
        } else if (value is ReceiptTokenImpl) {
            val scheme = valueToJson(null, value.scheme, false, null, "")
            string = "{\"token\":\"${value.token}\",\"scheme\":$scheme}"
        } else if (value is LocalizedMessage) {
            val code = value.messageCode
            val message = valueToJson(null, value.message, false, null, "")
            val locale = valueToJson(null, value.locale, false, null, "")
            string = "{\"code\":\"$code\",\"message\":$message,\"locale\":$locale}"
        } else if (value is Pair<*, *>) {
            // A null part omits its key, so Pair("a", null) yields {"name":"a"} and Pair(null,
            // null) yields null. Each non-null part is serialized recursively by its own type.
            val (pname, pval) = value
            val name = if (pname == null) null else "\"name\":${valueToJson(null, pname, false, null, "")}"
            val keyva = if (pval == null) null else "\"value\":${valueToJson(null, pval, false, null, "")}"
            string = when {
                pname == null -> when {
                    pval == null -> "null"
                    else -> "{${keyva}}"
                }
                else -> when {
                    pval == null -> "{${name}}"
                    else -> "{${name},${keyva}}"
                }
            }
        } else if (value is ComponentName) {
            string = "{\"packageName\":\"${value.packageName}\",\"className\":\"${value.className}\"}"
        } else if (value is Named) {
            // Named, Enum and Class values all become their name as a JSON string.
            string = "\"${value.name}\""
        } else if (value is Enum<*>) {
            string = "\"${value.name}\""
        } else if (value is Class<*>) {
            string = "\"${value.name}\""
        } else if (value is Collection<*>) {
            // An empty collection with ifNull false returns "" straight away, which drops the name
            // and prefix along with the value. Primitive arrays below follow the same rule through
            // asIterable().
            string = iterableToJson(value, ifNull, alternate) ?: return ""
        } else if (value is Array<*>) {
            string = iterableToJson(value.asIterable(), ifNull, alternate) ?: return ""
        } else if (value is IntArray) {
            string = iterableToJson(value.asIterable(), ifNull, alternate) ?: return ""
        } else if (value is LongArray) {
            string = iterableToJson(value.asIterable(), ifNull, alternate) ?: return ""
        } else if (value is ByteArray) {
            string = iterableToJson(value.asIterable(), ifNull, alternate) ?: return ""
        } else if (value is ShortArray) {
            string = iterableToJson(value.asIterable(), ifNull, alternate) ?: return ""
        } else if (value is DoubleArray) {
            string = iterableToJson(value.asIterable(), ifNull, alternate) ?: return ""
        } else if (value is CharArray) {
            string = iterableToJson(value.asIterable(), ifNull, alternate) ?: return ""
        } else if (value is BooleanArray) {
            string = iterableToJson(value.asIterable(), ifNull, alternate) ?: return ""
        } else if (value is Map<*, *>) {
            val builder = StringBuilder()
            // Keys are written with toString() as member names. The first entry's "{" prefix opens
            // the object, so mapOf("a" to 1) yields {"a":1}.
            value.entries.withIndex().forEach { (index, entry) -> builder.append(valueToJson(entry.key.toString(), entry.value, alternate, index, if (index == 0) "{" else ",")) }
            // An empty builder means there were no entries: the result is "" when ifNull is false
            // and "{}" otherwise.
            string = if (builder.isEmpty()) (if (!ifNull) return "" else builder.append("{}")) else builder.append('}')
        } else if (value is PersistableBundle) {
            val builder = StringBuilder()
            // Bundle entries are written in keySet() iteration order, using the same opening and
            // empty rules as maps.
            value.keySet().withIndex().forEach { (index, key) ->
                val entryValue = value.get(key)
                val valueJson = valueToJson(key, entryValue, alternate, index, if (index == 0) "{" else ",")
                builder.append(valueJson)
            }
            string = if (builder.isEmpty()) (if (!ifNull) return "" else builder.append("{}")) else builder.append('}')
        } else if (value is CharSequence) {
            string = JsonUtil.quote(value)
        } else if (quote) {
            string = "\"$value\""
        } else {
            string = "$value"
        }
        // The prefix always comes first, and the member name only when one is given. For example,
        // ("n", 5, ",") yields ,"n":5.
        return (if (name == null) StringBuilder().append(prefix) else StringBuilder().append(prefix).append("\"").append(name).append("\":")).append(string).toString()
    }

    /** Appends the JSON of the specified value and returns whether anything was appended. */
    fun appendJson(name: String?, value: Any?, prefix: String, quote: Boolean, ifNull: Boolean, alternate: Boolean, retry: Boolean): Boolean {
        // The buffer length is taken before appending so the result can report whether any text
        // was written.
        val length = json.length
        try {
            // The JSON is fully built before append runs, so an exception thrown while serializing
            // leaves the buffer unchanged for the retry.
            json.append(valueToJson(name, value, alternate, null, prefix, quote, ifNull))
        } catch (e: ConcurrentModificationException) {
            if (retry) {
                throw e
            }
            // The second attempt passes retry true, so a second ConcurrentModificationException
            // propagates instead of recursing again.
            appendJson(name, value, prefix, quote, ifNull, alternate, true)
        }
        // The result is false when valueToJson returned "", for example for a null value with
        // ifNull false.
        return length != json.length
    }

    /** Closes the JSON object and returns it. */
    override fun buildValue(): String {
        // An empty buffer means no value was appended, so the result becomes "{}". Otherwise the
        // first append already wrote the opening brace.
        if (json.isEmpty()) json.append('{')
        return json.append('}').toString()
    }

    /**
     * Shows the output type and the text collected so far, including an object that is not yet
     * closed.
     */
    override fun toString() = "$outputType=$json"

}
