/*
 * Serialises values into one CSV data row held in buffer, while lines collects one header name per
 * column written. appendValue goes through appendChecked, which rolls back and retries once on
 * ConcurrentModificationException, and then into appendEntry, which dispatches on the value's
 * type. Known domain and platform types expand into several dotted columns, and collections share
 * one column split by collSeparator. Everything else is quoted as text by appendQuoted. Nested
 * builders from newBuilder or a CallbackOutput share the separators, never write headers of their
 * own and are spliced into the parent. buildValue comes last: when headers is set it puts a sep=
 * line and the header row in front of the data.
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
import io.renbeza.client.domain.RefundPolicy
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Tip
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
 * When name is set, it is put with a dot before every header this builder records; headers decides
 * whether buildValue adds the sep= line and header row.
 */
internal class CsvBuilder private constructor(
        outputType: OutputType<out String?>,
        private val separator: String,
        private val collSeparator: String,
        private val headers: Boolean,
        private val name: String?
) : OutputBuilder<String>(OutputTypes.CSV, outputType) {

    /**
     * Both separators are checked before anything is written. The double quote is the quoting
     * character appendQuoted uses. The two separators must differ, or list elements could not be
     * told apart from the next column.
     */
    init {
        checkSeparator("sep", separator)
        checkSeparator("coll", collSeparator)
        require(separator != collSeparator) {
            "sep = <$separator> != coll: <$collSeparator>"
        }
    }

    constructor(
            // all CSV, regardless of CSV-type is stored in java.lang.String 
            outputType: OutputType<out String?> = OutputTypes.CSV,
            // headers are only written when there is no index or the index is the first one
            index: Int?,
            separator: Char = ',',
            collSeparator: Char = '|'
    ) : this(
            outputType,
            separator.toString(),
            collSeparator.toString(),
            index == null || index == 0,
            null
    )

    /**
     * Data row; each value is appended together with its leading separator, so the prefix of the
     * first field decides whether the row starts with one.
     */
    private val buffer = StringBuilder()
    /**
     * Header names in column order, one for each named appendQuoted call; in nested builders they
     * already carry that builder's name prefix.
     */
    val lines: MutableList<String> = ArrayList()

    /**
     * Child builder: same output type and separators, no header output of its own, and name as its
     * header prefix.
     */
    private constructor(builder: CsvBuilder, name: String?) : this(builder.outputType, builder.separator, builder.collSeparator, false, name)

    /**
     * The name is first extended with this builder's own prefix, so a child named "a" under a
     * builder named "p" records a value "x" as "p.a.x". With no output, the child is returned
     * empty.
     */
    private fun appendNested(name: String?, output: CallbackOutput? = null, alternate: Boolean = false, index: Int? = null): CsvBuilder {
        val builder = CsvBuilder(this, name?.prepend())
        output?.buildOutput(builder, alternate, index)
        return builder
    }

    /**
     * Rejects the double quote, "=" and "#" with an IllegalArgumentException.
     */
    private fun checkSeparator(name: String, separator: String) {
        require(separator !in listOf("\"", "=", "#")) {
            "$name != <$separator>"
        }
    }

    /**
     * Only the first element gets the header name and the caller's prefix; later elements get no
     * header and are joined with collSeparator, so the whole iterable fills one column. For [1, 2,
     * 3] under "ids" with ',' and '|', this writes ,"1"|"2"|"3" and the single header "ids". An
     * empty iterable writes nothing, not even the separator.
     */
    private fun appendIterable(name: String?, value: Iterable<*>, prefix: String, alternate: Boolean) {
        value.forEachIndexed { index, value ->
            appendEntry(
                    name = name.takeIf { index == 0 },
                    value = value,
                    prefix = prefix.takeIf { index == 0 } ?: collSeparator,
                    alternate = alternate,
                    index = index
            )
        }
    }

    private fun appendSeparated(name: String?, value: Any?) = appendQuoted(name, separator, value)

    /**
     * The prefix is always written, so a null value still leaves an empty field. Line breaks, tabs
     * and backspaces become spaces, whitespace runs collapse to one space, the ends are trimmed
     * and inner quotes are doubled: a\n  say "hi" becomes "a say ""hi""". The header is recorded
     * only when name is not null.
     */
    private fun appendQuoted(name: String?, prefix: String, value: Any?) {
        buffer.append(prefix)
        if (value != null) {
            buffer.append("\"").append(value.toString().replace("\n|\r|\t|\b".toRegex(), " ").replace("\\s+".toRegex(), " ").trim().replace("\"", "\"\"")).append("\"")
        }
        if (name != null) {
            lines.add(name.prepend())
        }
    }

    /**
     * Here name is the builder's property, since String has none: with builder name "p", "x"
     * becomes "p.x", and with no builder name the string is returned unchanged.
     */
    private fun String.prepend() = let { name?.let { prefix -> "$prefix.$this" } ?: this }

    /**
     * Returns whether anything was written by comparing the summed header count and buffer length
     * before and after; both only grow during appendEntry, so equal sums mean nothing was added.
     * On ConcurrentModificationException, both are cut back to indexes and the entry is written
     * once more; a failure on that retry is rethrown.
     */
    private fun appendChecked(name: String?, value: Any?, prefix: String, ifNull: Boolean, alternate: Boolean, retry: Boolean, indexes: Pair<Int, Int>): Boolean {
        val startIndex = lines.size
        val startLength = buffer.length
        try {
            // The index is dropped here, so values written through appendValue always reach
            // appendEntry with a null index.
            appendEntry(name, value, prefix, ifNull, alternate, null)
        } catch (e: ConcurrentModificationException) {
            if (retry) {
                throw e
            }
            // roll back to the given indexes and retry once
            val (index, length) = indexes
            lines.subList(index, lines.size).clear()
            buffer.delete(length, buffer.length)
            appendChecked(name, value, prefix, ifNull, alternate, true, indexes)
        }
        return startIndex + startLength != lines.size + buffer.length
    }

    /**
     * When ifNull is true, a null value is written as the text null; when false, it produces no
     * column and no header. Composite types below write their first column with prefix and the
     * rest with separator. Their sub-entries go back through appendEntry with the defaults, so a
     * null part is left out entirely.
     */
    private fun appendEntry(name: String?, value: Any?, prefix: String = separator, ifNull: Boolean = false, alternate: Boolean = false, index: Int? = null) {
        val finalValue: Any? = when {
            value == null -> if (ifNull) "null" else return
            // The callback fills a child builder whose headers already carry name, so the child is
            // spliced in with a null name to avoid prefixing it twice.
            value is CallbackOutput -> return appendEntry(null, appendNested(name, value, false, index), prefix, false, alternate, index)
            // The child's row text follows prefix, and its headers are copied, prefixed with name
            // (plus this builder's own prefix) when a name is given.
            value is CsvBuilder -> {
                buffer.append(prefix).append(value.buffer)
                val prefix = name?.prepend()
                if (prefix == null) {
                    lines.addAll(value.lines)
                    return
                }
                value.lines.forEach { line -> lines.add("$prefix.$line") }
                return
            }
            // The Output converts itself for this output type, and the result is quoted as one
            // column.
            value is Output -> value.toOutput(outputType, alternate, index)
            value is Country -> {
                appendQuoted(name + ".alpha2", prefix, value.alpha2)
                appendQuoted(name + ".alpha3", separator, value.alpha3)
                appendQuoted(name + ".numeric", separator, value.numeric)
                appendEntry(name + ".language", value.language)
                // When formatCountry gives null, the display column and its header are skipped, so
                // the column count can vary between values; the other display columns below behave
                // the same way.
                return appendQuoted(name + ".display", separator, formatCountry(value) ?: return)
            }
            value is Currency -> {
                appendQuoted(name + ".code", prefix, value.currencyCode)
                appendQuoted(name + ".numeric", separator, value.numericCode)
                return appendQuoted(name + ".display", separator, formatCurrency(value) ?: return)
            }
            value is Date -> {
                // Writes epoch milliseconds, the ServerTimestamp.format text, Date.toString and
                // the optional display form: three or four columns.
                appendQuoted(name + ".time", prefix, value.time)
                appendQuoted(name + ".timeUtc", separator, ServerTimestamp.format(value))
                appendQuoted(name + ".timeLocal", separator, value.toString())
                return appendQuoted(name + ".display", separator, formatDate(value) ?: return)
            }
            value is TimeZone -> {
                appendQuoted(name + ".id", prefix, value.id)
                appendQuoted(name + ".observesDaylightTime", separator, value.observesDaylightTime())
                return appendQuoted(name + ".display", separator, formatTimeZone(value) ?: return)
            }
            value is Amount -> {
                appendQuoted(name + ".value", prefix, value.minor)
                appendEntry(name + ".currency", value.currency)
                return appendQuoted(name + ".display", separator, formatAmount(value) ?: return)
            }
            value is Tip -> {
                appendEntry(name + ".amount", value.amount, prefix)
                return appendQuoted(name + ".employeeReference", separator, value.employeeReference)
            }
            value is DefaultAcquirer -> {
                appendQuoted(name + ".processor", prefix, value.processor)
                appendQuoted(name + ".name", separator, value.name)
                appendQuoted(name + ".acquirerTerminalId", separator, value.acquirerTerminalId.nullIfNotAvailable())
                appendQuoted(name + ".acquirerStoreId", separator, value.acquirerStoreId.nullIfNotAvailable())
                return appendQuoted(name + ".id", separator, value.id.nullIfNotAvailable())
            }
            value is LoyaltyPolicy -> return appendQuoted(name + ".supported", prefix, value.supported)
            value is RefundPolicy -> return appendQuoted(name + ".linked", prefix, value.linked)
            value is CancellationPolicy -> {
                appendQuoted(name + ".latest", prefix, value.latest)
                appendQuoted(name + ".interval", separator, value.interval)
                return appendEntry(name + ".deadline", value.deadline)
            }
            value is CancellationPolicy.Deadline -> {
                appendQuoted(name + ".hour", prefix, value.hour)
                return appendQuoted(name + ".minute", separator, value.minute)
            }
            value is ChunkedList.Chunk -> {
                appendQuoted(name + ".chunk", prefix, value.chunk)
                appendQuoted(name + ".start", separator, value.start)
                appendQuoted(name + ".end", separator, value.end)
                appendQuoted(name + ".last", separator, value.last)
                return appendQuoted(name + ".capped", separator, value.capped)
            }
            value is Locale -> {
                appendQuoted(name + ".country", prefix, value.country)
                return appendQuoted(name + ".language", separator, value.language)
            }
            value is Bindings.Entry -> {
                appendQuoted(name + ".name", prefix, value.text)
                return appendQuoted(name + ".value", separator, value.display)
            }
            value is LoyaltyTokenValue -> {
                appendQuoted(name + ".token", prefix, value.token)
                appendQuoted(name + ".partialPan", separator, value.partialPan)
                appendEntry(name + ".scheme", value.scheme)
                return appendEntry(name + ".aid", value.aid)
            }
            value is ReceiptTokenImpl -> {
                appendQuoted(name + ".token", prefix, value.token)
                return appendEntry(name + ".scheme", value.scheme)
            }
            value is CardToken -> {
                appendQuoted(name + ".token", prefix, value.token)
                return appendEntry(name + ".paymentServiceProvider", value.provider)
            }
            value is Scheme -> {
                appendQuoted(name + ".id", prefix, value.id)
                return appendQuoted(name + ".name", separator, value.name)
            }
            value is ServerTimestamp -> {
                // Each time is written as a Date, so server, device and estimated take three or
                // four columns each.
                appendEntry(name + ".server", Date(value.serverTime), prefix)
                appendEntry(name + ".device", Date(value.deviceTime))
                appendEntry(name + ".estimated", Date(value.toServerTime()))
                appendEntry(name + ".timeZone", value.timeZone)
                return appendQuoted(name + ".skew", separator, value.skew())
            }
            value is RenbezaTargetApp -> {
                appendQuoted(name + ".packageName", prefix, value.packageName)
                appendQuoted(name + ".name", separator, value.name)
                appendQuoted(name + ".variant", separator, value.variant)
                appendQuoted(name + ".target", separator, value.target)
                return appendQuoted(name + ".app", separator, value.app)
            }
            value is LocalizedMessage -> {
                appendQuoted(name + ".code", prefix, value.messageCode)
                appendQuoted(name + ".message", separator, value.message)
                return appendEntry(name + ".locale", value.locale)
            }
            value is Pair<*, *> -> {
                appendEntry(name + ".name", value.first, prefix)
                return appendEntry(name + ".value", value.second)
            }
            value is ComponentName -> {
                appendQuoted(name + ".packageName", prefix, value.packageName)
                return appendQuoted(name + ".className", separator, value.className)
            }
            // Named values, enums and classes are written by their name only.
            value is Named -> value.name
            value is Enum<*> -> value.name
            value is Class<*> -> value.name
            // Collections, the listed array kinds and map entries each go into one column via
            // appendIterable; map entries match none of the branches above and are written through
            // toString.
            value is Collection<*> -> return appendIterable(name, value, prefix, alternate)
            value is Array<*> -> return appendIterable(name, value.asList(), prefix, alternate)
            value is IntArray -> return appendIterable(name, value.asList(), prefix, alternate)
            value is LongArray -> return appendIterable(name, value.asList(), prefix, alternate)
            value is ByteArray -> return appendIterable(name, value.asList(), prefix, alternate)
            value is ShortArray -> return appendIterable(name, value.asList(), prefix, alternate)
            value is DoubleArray -> return appendIterable(name, value.asList(), prefix, alternate)
            value is CharArray -> return appendIterable(name, value.asList(), prefix, alternate)
            value is BooleanArray -> return appendIterable(name, value.asList(), prefix, alternate)
            value is Map<*, *> -> return appendIterable(name, value.entries, prefix, alternate)
            value is PersistableBundle -> {
                // bundle keys mapped to their values, output like any other map
                val map = value.keySet().associateWith { value.get(it) }
                return appendIterable(name, map.entries, prefix, alternate) 
            }
            else -> value
        }
        // Values that fall through to here, including numbers, strings, names and Output results,
        // are written with toString.
        appendQuoted(name, prefix, finalValue)
    }

    /**
     * At state 0 no separator precedes the value, so the row does not start with one; after that,
     * each value is separated. The current header count and buffer length become the rollback
     * point for appendChecked.
     */
    override fun appendValue(name: String, value: Any?, ifNull: Boolean, alternate: Boolean): Boolean {
        return appendChecked(name, value, prefix = if(state == 0) "" else separator, ifNull, alternate, false, lines.size to buffer.length )
    }

    override fun newBuilder(): CsvBuilder {
        // Passing a null name gives the child no header prefix at all.
        return appendNested(null)
    }

    /**
     * With headers set, the header row, joined by separator and ending in a newline, is put in
     * front, then the line sep=<separator> between newlines before it: for example
     * \nsep=,\na,b\n"1","2". Header names are not quoted. The inserts go into buffer itself.
     */
    override fun buildValue(): String {
        return buffer.also {
            if (headers) {
                buffer.insert(0, lines.joinToString(separator, postfix = "\n"))
                buffer.insert(0, "\nsep=$separator\n")
            }
        }.toString()
    }

    /**
     * Shows the output type and the raw row, which includes headers only once buildValue has
     * inserted them.
     */
    override fun toString() = "$outputType=$buffer"

}
