/*
 * Turns a log call's message, arguments and throwable into one string for a given LogScope and
 * Leveler. In formatWithThrowable, formatMessage resolves the message, filters the arguments and
 * converts them with ValueFormatters looked up by class, then applies java.util.Formatter.
 * formatWithTransform then passes that text through the scope's messageFormatter, and
 * describeThrowable appends the stack trace. Converter lookups and throwable descriptions are
 * cached per instance in converters and throwableCache.
 */
package io.renbeza.client.meta.log

import android.content.res.Resources
import io.renbeza.client.meta.logging.LevelDefaults
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.ValueFormatter
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Formatter
import java.util.WeakHashMap

@Suppress("NAME_SHADOWING")
internal class MessageFormatter(
    private val scope: LogScope,
    private val leveler: Leveler
) {

    /**
     * Copied from the scope so that lookups cached by getConverter never alter scope.converters; a
     * null or empty map yields an empty copy.
     */
    private val converters: LinkedHashMap<Class<*>, ValueFormatter?> =
        scope.converters?.takeIf { it.isNotEmpty() }?.let { LinkedHashMap(it) } ?: linkedMapOf()

    private val throwableCache = WeakHashMap<Throwable, String?>()

    internal fun getConverter(clazz: Class<*>): ValueFormatter? {
        // Caches the lookup under clazz. A missing converter is stored as a key with a null value,
        // which findConverter later reads as resolved without a converter, and an inherited
        // converter is stored directly. Any cached entry makes converters non-empty, which
        // switches convertArgs over to lookup by type.
        return findConverter(clazz).first.also { converter ->
            if (converter == null || clazz !in converters) converters[clazz] = converter
        }
    }

    fun filterValue(level: Int, value: Any?): Any? {
        return if (value is LevelDefaults) {
            // A LevelDefaults value is dropped when its own log level is not enabled for the scope
            // or its defaultMin is below scope.minimumLevel; all other values pass unchanged.
            if (value.logLevel?.let { !scope.isLevelEnabled(it.toInt(), leveler) } == true) {
                null
            } else if (value.defaultMin()?.let { it < scope.minimumLevel } == true) {
                null
            } else {
                value
            }
        } else {
            value
        }
    }

    fun formatWithThrowable(level: Int, tag: String?, message: Any?, throwable: Throwable?, vararg args: Any?): String {
        return if (throwable != null) {
            // A null or blank message yields only the throwable description, with no leading
            // newline, and yields an empty string when the throwable is filtered out.
            val noMessage = message == null || (message is CharSequence && message.isBlank())
            val appendException = filterValue(level, throwable) != null
            if (noMessage) {
                if (appendException) describeThrowable(level, tag, throwable, false) else ""
            } else {
                val text = formatWithTransform(level, tag, message, *args)
                if (appendException) text + describeThrowable(level, tag, throwable, true) else text
            }
        } else {
            formatWithTransform(level, tag, message, *args)
        }
    }

    fun formatMessage(level: Int, tag: String?, message: Any?, vararg args: Any?): String {
        val format = toMessageString(tag, message)
        // With no args the Formatter is never called, so a literal % in the message stays as it
        // is.
        return if (args.isEmpty()) {
            format
        } else {
            val converted = convertArgs(level, tag, *args)
            try {
                Formatter(scope.locale).format(format, *converted).toString()
            } catch (failed: Throwable) {
                log(tag, "Message format failed: '$format'", failed, args = converted)
                // On a format failure, a positive minimumLevel returns the raw pattern; otherwise
                // the raw args are appended, e.g. "x=%d" with ("a", 2) gives "x=%d {a, 2}".
                if (scope.minimumLevel > 0) {
                    format
                } else {
                    var fs = "$format {"
                    args.forEachIndexed { index, value ->
                        try {
                            // The separator is added before the value, so an argument whose
                            // toString throws still leaves ", <exception>".
                            if (index > 0) fs += ", "
                            fs += value
                        } catch (failedToString: Throwable) {
                            log(tag, "Argument toString failed", failedToString, args = args)
                            fs += "<exception>"
                        }
                    }
                    fs + "}"
                }
            }
        }
    }

    /**
     * A throwable seen before returns its cached one-line summary (display text plus " [logged at
     * <millis>]") instead of a second stack trace, and the WeakHashMap lets described throwables
     * be garbage-collected.
     */
    @Suppress("UNUSED_VALUE")
    fun describeThrowable(level: Int, tag: String?, t: Throwable, newLine: Boolean = true) = throwableCache[t]?.let { cached ->
        if (newLine) "\n$cached" else cached
    } ?: run {
        // Keeps the cache of already described throwables small
        if (throwableCache.size > 16) throwableCache.clear()
        t.toString().let { info ->
            val converted = t.javaClass.let(::getConverter)?.let { converter -> convertValue(converter, scope.locale, leveler, t, level, tag, true, null) }
            val display = converted ?: info
            throwableCache[t] = "$display [logged at ${System.currentTimeMillis()}]"
            StringWriter().apply {
                PrintWriter(this, false).apply {
                    if (newLine) print(" \n")
                    // printStackTrace already begins with toString, so the converted text is
                    // printed only when it differs: with newLine the output is "
                    // \n<converted>\n<trace>", without it "<converted>: <trace>".
                    if (display != info) {
                        print(display)
                        if (newLine) print("\n") else print(": ")
                    }
                    t.printStackTrace(this)
                    // Closing flushes the PrintWriter into the StringWriter before its text is
                    // read.
                    close()
                }
            }.toString()
        }
    }

    fun formatTagged(tag: LogRecord, message: Any?, throwable: Throwable?, vararg args: Any?): String {
        // The record's pid serves as the level and its source as the tag.
        return formatWithThrowable(tag.pid, tag.source, message, throwable, *args)
    }

    fun toMessageString(tag: String?, message: Any?, nullString: Boolean = true): String {
        return when (message) {
            null -> if (nullString) "null" else ""
            is Int -> {
                // An Int message is read as an Android string resource id through the scope's
                // application. Without an application the number's text is used, and an unknown id
                // becomes "<id>".
                try {
                    (scope.application?.resources?.getString(message) ?: message.toString())
                } catch (failed: Resources.NotFoundException) {
                    log(tag, "Message resolve failed", failed, args = arrayOf(message))
                    "<$message>"
                }
            }
            else -> {
                try {
                    // Blank toString text is treated like null, and a toString that throws gives
                    // an empty message.
                    message.toString().let { if (it.isBlank()) if (nullString) "null" else "" else it }
                } catch (failed: Throwable) {
                    log(tag, "Message toString failed", failed, args = arrayOf(message))
                    ""
                }
            }
        }
    }

    fun convertArgs(level: Int, tag: String?, vararg args: Any?): Array<Any?> {
        return Array(args.size) { index ->
            when (val value = filterValue(level, args[index])) {
                null -> null
                else -> if (converters.isEmpty()) {
                    value
                } else {
                    // Arrays and collections are converted by the type of their first element
                    val scan = if (value is Array<*>) value.asList() else value
                    // Arrays are turned into lists and passed on as lists even when no converter
                    // matches. The first element's class picks the converter, falling back to the
                    // container's class when the collection is empty or its first element is null;
                    // e.g. arrayOf(file1, file2) looks up File.
                    val clazz = if (scan is Collection<*>) scan.firstOrNull()?.javaClass else null
                    val type = clazz ?: scan.javaClass
                    getConverter(type)?.let { converter -> FormattableValue(leveler, level, tag, converter, scan) } ?: scan
                }
            }
        }
    }

    fun formatWithTransform(level: Int, tag: String?, message: Any?, vararg args: Any?): String {
        return formatMessage(level, tag, message, *args).let { text ->
            scope.messageFormatter?.let { it.invoke(scope, text) } ?: text
        }
    }

    fun findConverter(clazz: Class<*>?): Pair<ValueFormatter?, Boolean> {
        var current = clazz
        // Walks the class chain up to but excluding Object. At each class a direct entry answers
        // first, and a key with a null value ends the search as resolved without a converter.
        // After that, interfaces outside java, android and kotlin are searched recursively in
        // declaration order.
        while (current != null && Any::class.java != current) {
            converters[current]?.let { return it to true }
            if (converters.containsKey(current)) return null to true
            // Platform interfaces (java, android, kotlin) are not searched
            current.interfaces
                .filterNot { it.name.run { startsWith("java") || startsWith("android") || startsWith("kotlin") } }
                .forEach { interfaceClazz ->
                    interfaceClazz.let(::findConverter).let { value ->
                        if (value.second) return value
                    }
                }
            current = current.superclass
        }
        // The Boolean is true only when some class or interface had an entry, which lets a
        // recursive caller tell "no entry" from "entry without converter".
        return null to false
    }

    /**
     * The identity hash tells instances apart in log output.
     */
    override fun toString() = "Formatter[${System.identityHashCode(this)}; converters: ${converters.size}]"
}
