/*
 * Formats dates, times, numbers, percentages and money amounts for a locale, and works out which
 * fields a locale's date or time format shows and in what order. The companion builds DateFormat
 * instances from styles, pattern strings or existing formats, and caches one Localiser per
 * Options. It derives a Pattern2 by formatting a fixed reference date and finding where each
 * field's value lands in the text. Pattern2 then rebuilds date, time or combined patterns in that
 * detected order with the detected separators. Settings live in an immutable Options, so
 * withTemplate and withOptions return new instances, and formatting with shared DateFormat and
 * NumberFormat objects runs inside synchronized blocks.
 */
package io.renbeza.client.meta.format2

import io.renbeza.client.meta.format3.FormatTemplate
import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Formatter
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.LazyThreadSafetyMode

open class Localiser(val options: Options) {

    companion object Factory {

        /**
         * One localiser per Options value, matched by data-class equality of Options; each
         * localiserFor call overwrites the entry, and clearCache empties it.
         */
        private val cache = ConcurrentHashMap<Options, Localiser>()

        // Reference date whose formatted output reveals the position of each field in a format
        private val calendarHolder: Lazy<GregorianCalendar> = lazy(LazyThreadSafetyMode.NONE) {
            // The date 3344-11-15 22:55:00 gives each field its own digit run: year 3344 (or 44),
            // month 11, day 15, hour 22 (10 on a 12-hour clock), minute 55 and second 00.
            GregorianCalendar(3344, Calendar.NOVEMBER, 15, 22, 55, 0)
        }

        /**
         * Created on first use and shared by every descriptor built afterwards.
         */
        val calendar: GregorianCalendar by calendarHolder

        @JvmStatic
        fun clearCache() {
            cache.clear()
        }

        @JvmStatic
        @JvmOverloads
        fun dateDescriptor(locale: Locale, dateFormatOrPattern: Any = DateFormat.SHORT, timeZone: TimeZone? = null, includeNonPresent: Boolean = true): Pattern2 {
            return buildDescriptor(true, locale, dateFormatOrPattern, timeZone, includeNonPresent)
        }

        @JvmStatic
        @JvmOverloads
        fun timeDescriptor(locale: Locale, timeFormatOrPattern: Any = DateFormat.MEDIUM, timeZone: TimeZone? = null, includeNonPresent: Boolean = true): Pattern2 {
            return buildDescriptor(false, locale, timeFormatOrPattern, timeZone, includeNonPresent)
        }

        /**
         * Formats the reference date with the requested format, then locates each field's value in
         * the output. The components map is keyed by Calendar field and ordered by position, so
         * absent fields (negative markers, -6 for second up to -1 for year) come first and present
         * fields follow in the order they appear.
         */
        fun buildDescriptor(date: Boolean, locale: Locale, formatOrPattern: Any, timeZone: TimeZone?, includeNonPresent: Boolean): Pattern2 {
            val format = if (date) dateFormatFor(locale, formatOrPattern, timeZone) else timeFormatFor(locale, formatOrPattern, timeZone)
            // DateFormat instances are not synchronized, so formatting holds the instance's lock.
            val formatted = synchronized(format) { format.format(calendar.timeInMillis) }
            // Month names are looked up only for integer styles; for patterns monthName stays
            // null, so only a numeric month can be found.
            val monthName = styleCode(formatOrPattern)?.let { style ->
                try {
                    // getDisplayName throws on an unsupported style, which here just means no
                    // name.
                    calendar.getDisplayName(Calendar.MONTH, style, locale)
                } catch (e: Exception) {
                    null
                }
            }

            var yearChar = 'Y'
            // A four-digit year is tried first; failing that, a two-digit 44 marks a short year
            // and switches yearChar to lower case.
            var yearPosition = formatted.indexOf("3344")
            if (yearPosition == -1) {
                yearPosition = formatted.indexOf("44")
                if (yearPosition == -1) {
                    yearPosition = -1
                } else {
                    yearChar = 'y'
                }
            }
            val year = Calendar.YEAR to yearPosition

            var monthChar = 'M'
            // A numeric 11 wins; otherwise the localised month name, found as text, marks a named
            // month with 'm'. Example: "Nov 15, 3344" has no 11 but finds "Nov" at 0.
            var monthPosition = formatted.indexOf("11")
            if (monthPosition == -1) {
                val namePosition = if (monthName != null) formatted.indexOf(monthName) else -1
                if (namePosition != -1) {
                    monthPosition = namePosition
                    monthChar = 'm'
                } else {
                    // Each absent field gets its own negative value, so the later sort puts absent
                    // fields in a fixed order.
                    monthPosition = -2
                }
            }
            val month = Calendar.MONTH to monthPosition

            val dayPosition = formatted.indexOf("15")
            val day = Calendar.DAY_OF_MONTH to (if (dayPosition == -1) -3 else dayPosition)

            var hourChar = 'H'
            // Hour 22 shows on a 24-hour clock; on a 12-hour clock it shows as 10 and hourChar
            // becomes 'h'. Example: "10:55:00 PM" puts the hour at 0, the minute at 3 and the
            // second at 6.
            var hourPosition = formatted.indexOf("22")
            if (hourPosition == -1) {
                hourPosition = formatted.indexOf("10")
                if (hourPosition == -1) {
                    hourPosition = -4
                } else {
                    hourChar = 'h'
                }
            }
            val hour = Calendar.HOUR_OF_DAY to hourPosition

            val minutePosition = formatted.indexOf("55")
            val minute = Calendar.MINUTE to (if (minutePosition == -1) -5 else minutePosition)

            val secondPosition = formatted.indexOf("00")
            val second = Calendar.SECOND to (if (secondPosition == -1) -6 else secondPosition)

            // associateBy fills a LinkedHashMap, so the sorted order survives, and Pattern2
            // iterates in it. Example: "11/15/44" sorts to second -6, minute -5, hour -4, month 0,
            // day 3, year 6.
            val components = listOf(day, month, year, hour, minute, second)
                    .filter { includeNonPresent || it.second >= 0 }
                    .sortedBy { it.second }
                    .associateBy { it.first }

            // Only year, month and hour add a letter, so the descriptor records the detected case
            // of those three in textual order; for "11/15/44" it is "My".
            var descriptor = ""
            for ((field, position) in components.values) {
                if (position >= 0) {
                    descriptor += when (field) {
                        Calendar.YEAR -> yearChar
                        Calendar.MONTH -> monthChar
                        Calendar.DAY_OF_MONTH -> ""
                        Calendar.HOUR_OF_DAY -> hourChar
                        Calendar.MINUTE -> ""
                        Calendar.SECOND -> ""
                        else -> ""
                    }
                }
            }

            // Null when the field is absent, so a separator is derived only when both of its
            // neighbours exist.
            val dayIndex = components[Calendar.DAY_OF_MONTH]?.second?.takeIf { it >= 0 }
            val monthIndex = components[Calendar.MONTH]?.second?.takeIf { it >= 0 }
            val hourIndex = components[Calendar.HOUR_OF_DAY]?.second?.takeIf { it >= 0 }
            val minuteIndex = components[Calendar.MINUTE]?.second?.takeIf { it >= 0 }

            // Takes the text between the end of the earlier field and the start of the later one,
            // with numeric fields two characters wide. Example: "15.11.44" gives day 0 and month
            // 3, so substring(2, 3) is ".".
            val dateSeparator = if (dayIndex != null && monthIndex != null) {
                if (dayIndex < monthIndex) {
                    formatted.substring(dayIndex + 2, monthIndex)
                } else if (monthChar == 'm' && monthName != null) {
                    // A named month ends after its name rather than after two characters; "Nov 15,
                    // 3344" gives substring(3, 4), a space.
                    formatted.substring(monthName.length + monthIndex, dayIndex)
                } else {
                    formatted.substring(monthIndex + 2, dayIndex)
                }
            } else null

            // For "10:55:00 PM", hour 0 and minute 3 give substring(2, 3), which is ":".
            val timeSeparator = if (hourIndex != null && minuteIndex != null) {
                if (hourIndex < minuteIndex) {
                    formatted.substring(hourIndex + 2, minuteIndex)
                } else {
                    formatted.substring(minuteIndex + 2, hourIndex)
                }
            } else null

            return Pattern2(formatOrPattern, components, descriptor, dateSeparator, timeSeparator)
        }

        @JvmStatic
        fun localiserFor(options: Options, factory: Provider): Localiser {
            val localiser = factory.create(options, cache[options])
            cache[options] = localiser
            return localiser
        }

        @JvmStatic
        fun localiserFor(options: Options): Localiser {
            // The default provider reuses the cached instance and builds one only when none is
            // cached.
            return localiserFor(options, Provider { _, localiser -> localiser ?: Localiser(options) })
        }

        @JvmStatic
        fun localiserFor(locale: Locale): Localiser {
            return localiserFor(Options(locale))
        }

        /**
         * Names match case-insensitively. Any other text must be an integer, else toInt throws
         * NumberFormatException, which the format builders catch to treat the text as a pattern.
         */
        fun parseStyle(style: String): Int {
            return when (style.toLowerCase(Locale.US)) {
                "default" -> DateFormat.DEFAULT
                "full" -> DateFormat.FULL
                "long" -> DateFormat.LONG
                "medium" -> DateFormat.MEDIUM
                "short" -> DateFormat.SHORT
                else -> style.toInt()
            }
        }

        // Calendar display style for month names matching a date format style
        fun styleCode(style: Any?): Int? = when (style as? Int) {
            DateFormat.SHORT, DateFormat.MEDIUM -> Calendar.SHORT
            DateFormat.LONG, DateFormat.FULL -> Calendar.LONG
            else -> null
        }

        /**
         * Handles only strings starting with custom and returns null for others. The text from
         * index 7 up to the first colon (or the end) is parsed as a style, so "custom.long" gives
         * LONG, while a bare "custom" (length 6) falls back to SHORT. Parameters after the colon
         * are parsed into a map consulted when building the pattern.
         */
        fun customDatePattern(locale: Locale, style: String, timeZone: TimeZone? = null): String? {
            return if (style.startsWith("custom")) {
                val index = style.indexOf(':')
                val (during, options) = if (index == -1) {
                    style.length to emptyMap<String, String>()
                } else {
                    val params = style.substring(index + 1).split(*charArrayOf()).map { it.split(*charArrayOf(), limit = 2) }
                    index to params.map { it[0] to it[1] }.toMap()
                }
                val type = if (during < 7) DateFormat.SHORT else parseStyle(style.substring(7, during))
                dateDescriptor(locale, type, timeZone).toDatePattern(
                        options[""],
                        options[""],
                        options[""])
            } else null
        }

        /**
         * Mirrors customDatePattern for times, with MEDIUM as the fallback style.
         */
        fun customTimePattern(locale: Locale, style: String, timeZone: TimeZone? = null): String? {
            return if (style.startsWith("custom")) {
                val index = style.indexOf(':')
                val (during, options) = if (index == -1) {
                    style.length to emptyMap<String, String>()
                } else {
                    val params = style.substring(index + 1).split(*charArrayOf()).map { it.split(*charArrayOf(), limit = 2) }
                    index to params.map { it[0] to it[1] }.toMap()
                }
                val type = if (during < 7) DateFormat.MEDIUM else parseStyle(style.substring(7, during))
                timeDescriptor(locale, type, timeZone).toTimePattern(
                        options[""],
                        options[""])
            } else null
        }

        /**
         * Gives the pattern text of a SimpleDateFormat, a string as is, or an integer style as
         * digits; anything else, including other DateFormat types, yields null.
         */
        fun patternText(style: Any?): String? {
            return (style as? SimpleDateFormat)?.let { it.toPattern() }
                    ?: (style as? String)
                    ?: (style as? Int)?.let { it.toString() }
        }

        @JvmStatic
        @JvmOverloads
        fun dateFormatFor(locale: Locale, dateFormatOrPattern: Any?, timeZone: TimeZone? = null): DateFormat {
            val dateFormat = try {
                when (dateFormatOrPattern) {
                    null -> null
                    is Int -> DateFormat.getDateInstance(dateFormatOrPattern, locale)
                    is DateFormat -> SimpleDateFormat(patternText(dateFormatOrPattern), locale)
                    is String -> try {
                        customDatePattern(locale, dateFormatOrPattern, timeZone)?.let { SimpleDateFormat(it, locale) }
                                ?: DateFormat.getDateInstance(parseStyle(dateFormatOrPattern), locale)
                    } catch (e: Exception) {
                        // Reached when the string is neither custom nor a style name; an invalid
                        // pattern throws again, and the outer catch applies.
                        SimpleDateFormat(dateFormatOrPattern, locale)
                    }
                    else -> SimpleDateFormat(dateFormatOrPattern.toString(), locale)

                }
            } catch (t: Throwable) {
                null
            } ?: DateFormat.getDateInstance(DateFormat.MEDIUM, locale)

            // The zone is applied to the fallback format as well; a null zone leaves the format's
            // own zone.
            timeZone?.let { dateFormat.timeZone = it }

            return dateFormat
        }

        @JvmStatic
        @JvmOverloads
        fun timeFormatFor(locale: Locale, timeFormatOrPattern: Any?, timeZone: TimeZone? = null): DateFormat {
            val dateFormat = try {
                when (timeFormatOrPattern) {
                    null -> null
                    is Int -> DateFormat.getTimeInstance(timeFormatOrPattern, locale)
                    is DateFormat -> SimpleDateFormat(patternText(timeFormatOrPattern), locale)
                    is String -> try {
                        customTimePattern(locale, timeFormatOrPattern, timeZone)?.let { SimpleDateFormat(it, locale) }
                                ?: DateFormat.getTimeInstance(parseStyle(timeFormatOrPattern), locale)
                    } catch (e: Exception) {
                        SimpleDateFormat(timeFormatOrPattern, locale)
                    }
                    else -> SimpleDateFormat(timeFormatOrPattern.toString(), locale)
                }
            } catch (t: Throwable) {
                null
            } ?: DateFormat.getTimeInstance(DateFormat.SHORT, locale)

            timeZone?.let { dateFormat.timeZone = it }

            return dateFormat
        }

    }

    /**
     * Computed once per instance from the locale; LazyThreadSafetyMode.NONE does no locking.
     */
    val defaultDateDescriptor: Pattern2 by lazy(LazyThreadSafetyMode.NONE) { dateDescriptor(locale, DateFormat.SHORT) }
    val defaultTimeDescriptor: Pattern2 by lazy(LazyThreadSafetyMode.NONE) { timeDescriptor(locale, DateFormat.MEDIUM) }

    /**
     * Shared by formatNumber, which formats while holding its lock.
     */
    val numberFormat: NumberFormat by lazy(LazyThreadSafetyMode.NONE) { NumberFormat.getNumberInstance(options.locale) }
    val percentFormat: NumberFormat by lazy(LazyThreadSafetyMode.NONE) { NumberFormat.getPercentInstance(options.locale).apply { minimumFractionDigits = 2; maximumFractionDigits = 2 } }

    /**
     * Formats that formatWith builds from style values, keyed by the style value.
     */
    private val formatCache = ConcurrentHashMap<Any, DateFormat>()

    val dateFormat: DateFormat
        get() {
            return options.dateFormat
        }

    val locale: Locale
        get() {
            return options.locale
        }

    /**
     * Only the locale is hashed; equal options always have equal locales, so this agrees with
     * equals.
     */
    override fun hashCode(): Int {
        return locale.hashCode()
    }

    val timeFormat: DateFormat
        get() {
            return options.timeFormat
        }

    /**
     * Null unless the configured format is a SimpleDateFormat.
     */
    val datePattern: String? by lazy(LazyThreadSafetyMode.NONE) { Localiser.patternText(dateFormat) }
    val timePattern: String? by lazy(LazyThreadSafetyMode.NONE) { Localiser.patternText(timeFormat) }

    /**
     * Country of the JVM default locale, or options.defaultCountry when that country is blank.
     */
    val defaultCountry: String
        get() {
            val locale = Locale.getDefault().country
            return if (locale == null || locale.isBlank()) options.defaultCountry else locale
        }

    fun newFormatter(): Formatter {
        return Formatter(locale)
    }

    fun formatTime(time: Long) = formatTime(time, null)

    open fun formatTime(time: Long, style: Any?): String = formatWith(time, style, dateFormat)

    fun formatTimeWith(time: Long) = formatTimeWith(time, null)

    open fun formatTimeWith(time: Long, style: Any? = null): String = formatWith(time, style, timeFormat)

    /**
     * With no style, formats with formatDate directly. Otherwise it reuses or builds and caches a
     * format for the style: a date format when formatDate is the configured date format, a time
     * format otherwise. Any failure falls back to formatDate.
     */
    fun formatWith(time: Long, style: Any?, formatDate: DateFormat): String {
        val dateFormat = if (style == null) {
            formatDate
        } else {
            try {
                formatCache[style] ?: (if (formatDate == options.dateFormat) {
                    Localiser.dateFormatFor(options.locale, style, options.timeZone)
                } else {
                    Localiser.timeFormatFor(options.locale, style, options.timeZone)
                }).also { formatCache[style] = it }
            } catch (t: Throwable) {
                formatDate
            }
        }

        // Cached formats are shared across calls, so formatting holds the format's lock.
        return synchronized(dateFormat) { dateFormat.format(time) }
    }

    open fun formatAmount(amount: Amount2): String = formatAmount(amount, null)

    /**
     * An explicit displayCurrency wins, then the amount's own choice; when both are null,
     * resolveDisplayCurrency later uses the options default.
     */
    open fun formatAmount(amount: Amount2, displayCurrency: Int?): String = formatAmount(amount.value, amount.currency, displayCurrency ?: amount.resolveDisplayCurrency(this))

    open fun formatAmount(monetaryValueInMinorUnit: Long, currency: Currency): String = formatAmount(monetaryValueInMinorUnit, currency, null)

    /**
     * Converts minor units to major units by dividing by 10 to the power of the currency's
     * fraction digits, so 12345 in a two-digit currency formats as 123.45, then adjusts the
     * currency marker.
     */
    open fun formatAmount(monetaryValueInMinorUnit: Long, currency: Currency, displayCurrency: Int?): String {
        // Gives the locale a country, so the locale-level currency lookups have a country to go
        // by.
        val locale = localeWithCountry()
        val minorUnit = currency.defaultFractionDigits
        val format = NumberFormat.getCurrencyInstance(locale)
        format.maximumFractionDigits = minorUnit

        val displayCurrency = resolveDisplayCurrency(displayCurrency)
        val desiredSymbol = currencySymbol(currency, displayCurrency) ?: ""
        // The symbol of the locale's own currency, which is the symbol the formatted text
        // contains.
        val actualSymbol = Currency.getInstance(locale)?.getSymbol(locale) ?: desiredSymbol
        var formatted = format.format(monetaryValueInMinorUnit.toInt() / Math.pow(10.toDouble(), minorUnit.toDouble()))

        // replace non-breaking spaces with plain spaces
        formatted = formatted.replace('\u00A0', ' ', ignoreCase = false)
        // Swaps the locale's symbol for the wanted one when a code is requested or the symbols
        // differ, putting spaces around replacements longer than one character. Example: en_US
        // with EUR and display 1 puts " EUR " where "$" stood.
        if (displayCurrency == 1 || actualSymbol != desiredSymbol) {
            formatted = formatted.replace(actualSymbol,
                    if (desiredSymbol.length > 1) " $desiredSymbol " else desiredSymbol, ignoreCase = false)
        }
        if (monetaryValueInMinorUnit < 0 && formatted.startsWith("(")) {
            formatted = "".toRegex().replace(formatted, "(")
            formatted = "".toRegex().replace(formatted, ")")
        }
        return "".toRegex().replace(formatted, " ").trim()
    }

    open fun formatAmountCode(amount: Amount2): String? = formatAmountCode(amount, null)

    /**
     * Uses the same symbol resolution as formatAmount and returns the symbol alone; null when the
     * display choice is neither 1 nor 2.
     */
    open fun formatAmountCode(amount: Amount2, displayCurrency: Int?): String? = currencySymbol(amount.currency, displayCurrency ?: amount.resolveDisplayCurrency(this))

    open fun formatNumber(number: Long): String {
        return synchronized(numberFormat) { numberFormat.format(number) }
    }

    open fun formatPercent(value: Double?): String {
        // The value counts as a percentage number, so 12.5 becomes 0.125 and prints as 12.50% with
        // the two fixed fraction digits; null gives an empty string.
        return if (value == null) "" else synchronized(percentFormat) { percentFormat.format(value / 100) }
    }

    open fun currencySymbol(currency: Currency): String? = currencySymbol(currency, null)

    // 1: currency code, 2: currency symbol, otherwise none
    open fun currencySymbol(currency: Currency, displayCurrency: Int?): String? {
        // A null argument takes options.displayCurrency, which defaults to 2.
        val displayCurrency = resolveDisplayCurrency(displayCurrency)
        return when (displayCurrency) {
            1 -> currency.currencyCode
            // The symbol is localised for a locale with a country, as in formatAmount.
            2 -> currency.getSymbol(localeWithCountry())
            else -> null
        }
    }

    fun resolveDisplayCurrency(displayCurrency: Int?): Int = displayCurrency ?: options.displayCurrency

    /**
     * Both default to toString, giving null for null, and are open for subclasses to override per
     * field.
     */
    open fun stringOf2(field: String, value: Any?): String? {
        return value?.toString()
    }

    open fun stringOf(field: String, value: Any?): String? {
        return value?.toString()
    }

    /**
     * Returns this when the template is null or changes nothing. Otherwise it returns a new
     * localiser from withOptions, with the template's locale, formats and display style laid over
     * the current options. The formats are built with the current locale and zone.
     */
    fun withTemplate(template: FormatTemplate?): Localiser {
        if (template == null) {
            return this
        }

        val locale = template.locale

        val dateFormat = template.dateFormatOrPattern?.let { Localiser.dateFormatFor(options.locale, it, options.timeZone) }
        val timeFormat = template.timeFormatOrPattern?.let { Localiser.timeFormatFor(options.locale, it, options.timeZone) }
        val displayCurrency = template.dateStyle?.displayCurrency()

        // Checking first avoids building a new instance, and a new Options, when every template
        // value matches.
        if ((locale == null || locale == options.locale)
                && (dateFormat == null || dateFormat == options.dateFormat)
                && (timeFormat == null || timeFormat == options.timeFormat)
                && (displayCurrency == null || displayCurrency == options.displayCurrency)) {
            return this
        }

        return withOptions(Options(
                locale ?: options.locale,
                dateFormat ?: options.dateFormat,
                timeFormat ?: options.timeFormat,
                options.timeZone,
                options.defaultCountry,
                template.dateStyle ?: options.dateStyle))
    }

    /**
     * Open so subclasses can return their own type from withTemplate.
     */
    open fun withOptions(options: Options) = Localiser(options)

    /**
     * Keeps a locale that has a country; otherwise pairs its language with defaultCountry, so
     * Locale("fr") on a JVM defaulting to en_US becomes fr_US.
     */
    fun localeWithCountry(locale: Locale = options.locale): Locale {
        val country = locale.country
        val supported = country != null && !country.isBlank()
        if (supported) {
            return locale
        } else {
            return Locale(locale.language, defaultCountry)
        }
    }

    override fun toString(): String {
        return locale.toString()
    }

    /**
     * Compares options only, so a subclass instance with equal options is equal too.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Localiser) {
            return false
        }

        if (other === this) {
            return true
        }

        return options == other.options
    }

    /**
     * Result of buildDescriptor. format holds the style or pattern it was built from, and
     * components maps each Calendar field to a (field, position) pair in textual order. Iteration
     * visits those pairs in that order, absent fields first.
     */
    data class Pattern2(
        val format: Any,
        val components: Map<Int, Pair<Int, Int>>,
        val descriptor: String,
        val dateSeparator: String?,
        val timeSeparator: String?) : Iterable<Pair<Int, Int>> {

        @JvmOverloads
        fun toDatePattern(descriptor: String? = null, separator: String? = null, yearSeparator: String? = null): String {
            val spec = descriptor ?: ""
            var currentSeparator = separator ?: dateSeparator ?: "."
            var pattern = ""
            for ((field, position) in this) {
                if (position >= 0) {
                    val part = when (field) {
                        Calendar.YEAR -> {
                            if (yearSeparator != null) {
                                currentSeparator = yearSeparator
                            }
                            if (!spec.contains("") && !spec.contains("")) {
                                if (spec.contains("") || !spec.contains("") && this.descriptor.contains("")) "yyyy" else "yy"
                            } else ""
                        }
                        Calendar.MONTH -> if (!spec.contains("") && !spec.contains("")) {
                            if (spec.contains("") || !spec.contains("") && this.descriptor.contains("")) "MM" else "MMM"
                        } else ""
                        Calendar.DAY_OF_MONTH -> if (!spec.contains("") && !spec.contains("")) "dd" else ""
                        else -> ""
                    }
                    if (part.isNotEmpty() && pattern.isNotEmpty()) {
                        pattern += currentSeparator
                        currentSeparator = separator ?: dateSeparator ?: "."
                    }
                    pattern += part
                }
            }
            return pattern
        }

        @JvmOverloads
        fun toTimePattern(descriptor: String? = null, separator: String? = null): String {
            val spec = descriptor ?: ""
            val actualSeparator = separator ?: timeSeparator ?: ":"
            var pattern = ""
            for ((field, position) in this) {
                if (position >= 0) {
                    val part = when (field) {
                        Calendar.HOUR_OF_DAY -> if (!spec.contains("") && !spec.contains("")) {
                            if (spec.contains("") || !spec.contains("") && this.descriptor.contains("")) "HH" else "hh"
                        } else ""
                        Calendar.MINUTE -> if (!spec.contains("") && !spec.contains("")) "mm" else ""
                        Calendar.SECOND -> if (!spec.contains("") && !spec.contains("")) "ss" else ""
                        else -> ""
                    }
                    if (part.isNotEmpty() && pattern.isNotEmpty()) {
                        pattern += actualSeparator
                    }
                    pattern += part
                }
            }
            return if (pattern.contains("hh")) pattern + "" else pattern
        }

        @JvmOverloads
        fun toDateTimePattern(descriptor: String? = null, dateSeparator: String? = null, yearSeparator: String? = null, timeSeparator: String? = null, dateTimeSeparator: String = ", "): String {
            val datePattern = toDatePattern(descriptor, dateSeparator, yearSeparator)
            val timePattern = toTimePattern(descriptor, timeSeparator)
            if (datePattern.isNotEmpty()) {
                if (timePattern.isNotEmpty()) {
                    // the date goes first when the first present field is a date field
                    val first = components.values.firstOrNull { it.second >= 0 }?.first
                    return if (first != Calendar.DAY_OF_MONTH && first != Calendar.MONTH && first != Calendar.YEAR) {
                        timePattern + dateTimeSeparator + datePattern
                    } else {
                        datePattern + dateTimeSeparator + timePattern
                    }
                }
                return datePattern
            }
            return if (timePattern.isNotEmpty()) timePattern else ""
        }

        @JvmOverloads
        fun fieldPosition(descriptor: Char, includeNonPresent: Boolean = true): Pair<Int, Int>? {
            val field = when (descriptor) {
                'Y', 'y' -> Calendar.YEAR
                'M', 'm' -> Calendar.MONTH
                'D', 'd' -> Calendar.DAY_OF_MONTH
                'H', 'h' -> Calendar.HOUR_OF_DAY
                'N', 'n' -> Calendar.MINUTE
                'S', 's' -> Calendar.SECOND
                else -> null
            }
            return field?.let { fieldPosition(it, includeNonPresent) }
        }

        @JvmOverloads
        fun fieldPosition(field: Int, includeNonPresent: Boolean = true): Pair<Int, Int>? {
            val pair = components[field]
            return if (pair == null || !includeNonPresent && pair.second < 0) null else pair
        }

        /**
         * Follows the sorted insertion order of components.
         */
        override fun iterator(): Iterator<Pair<Int, Int>> {
            return components.values.iterator()
        }

        override fun toString() = "$format=$descriptor"

    }

    /**
     * What a localiser formats with: the [locale], date and time formats, the [timeZone], the
     * country assumed for a locale without one, and how amounts show their currency ([dateStyle]).
     */
    data class Options @JvmOverloads constructor(
        val locale: Locale,
        val dateFormat: DateFormat = dateFormatFor(locale, DateFormat.SHORT),
        val timeFormat: DateFormat = timeFormatFor(locale, DateFormat.SHORT),
        val timeZone: TimeZone? = null,
        val defaultCountry: String = locale.country.ifBlank { Locale.US.country },
        val dateStyle: DisplayStyle? = null,
    ) {
        /** 1: amounts show the currency code, 2: its symbol (the default), otherwise none. */
        val displayCurrency: Int get() = dateStyle?.displayCurrency() ?: 2
    }

    /** How amounts show their currency: 1 code, 2 symbol, otherwise none. */
    data class DisplayStyle(private val currency: Int) {
        fun displayCurrency(): Int = currency
    }

    /** Makes the localiser for options, given the one cached for them (or null). */
    fun interface Provider {
        fun create(options: Options, cached: Localiser?): Localiser
    }

    interface Amount2 {
        val value: Long
        val currency: Currency
        /**
         * Null defers to the localiser's options.displayCurrency.
         */
        fun resolveDisplayCurrency(localiser: Localiser): Int? = null
    }

    interface Timed {
        val time: Long
        fun localizedName(localiser: Localiser): Any? = null
    }
}
