/*
 * Turns formatted messages into calls on a Logger3 delegate. printerFor picks one of three
 * variants. A composite fans out to one printer per delegate in an iterable delegate. A multiline
 * printer splits on newlines and a maximum length. A single-line printer forwards the message
 * whole. Failures are caught and passed to logError, which uses Logger2.defaultPrinter.
 */
package io.renbeza.client.meta.log

import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.Logger3
import io.renbeza.client.meta.logging.settingsOf
import java.io.Closeable

internal sealed class Printer2(val delegate: Logger3) {

    companion object {

        /**
         * Each element of an iterable delegate gets its own printer from createPrinter, which does
         * not check for iterables again, so nesting stops after one level.
         */
        fun printerFor(delegate: Logger3): Printer2 {
            return if (delegate is Iterable<*>) CompositePrinter(delegate) else createPrinter(delegate)
        }

        /**
         * The maximum length is taken from options.defaultLevel. When it is non-null, or isEnabled
         * is true, the multiline printer is used. Without a maximum the limit is Int.MAX_VALUE,
         * which means lines are split only at newlines.
         */
        private fun createPrinter(logger: Logger3): Printer2 {
            val options = logger.options
            val printMaxLength = options.defaultLevel
            return when {
                printMaxLength != null || options.isEnabled -> MultilinePrinter(logger, printMaxLength ?: Int.MAX_VALUE)
                else -> SingleLinePrinter(logger)
            }
        }

        /**
         * Always reports at type 3, whatever the level of the failed record.
         */
        fun logError(tag: LogRecord, msg: String, e: Throwable?, args: Array<out Any?>?) {
            Logger2.defaultPrinter.log(3, tag, msg, e, args)
        }
    }

    abstract fun printLines(scope: LogScope, tag: LogRecord, msg: String, throwable: Throwable?, vararg args: Any?)
    abstract fun flush()

    /**
     * printCount counts successful printLines calls. printedUnits counts characters consumed
     * (multiline) or messages (single line).
     */
    @Volatile
    var printCount: Long = 0

    @Volatile
    var printedUnits: Long = 0


    /**
     * The inner printers keep their own counts; the composite's counters are never updated.
     */
    internal class CompositePrinter(delegate: Logger3) : Printer2(delegate) {

        @Suppress("UNCHECKED_CAST")
        private val printers = (delegate as Iterable<Logger3>).map { settingsOf(it.options) to createPrinter(it) }

        override fun printLines(scope: LogScope, tag: LogRecord, msg: String, throwable: Throwable?, vararg args: Any?) {
            printers.forEach { (printerSettings, printer) ->
                if (scope.isLevelEnabled(tag.pid, printerSettings)) {
                    printer.printLines(scope, tag, msg, throwable, *args)
                }
            }
        }

        override fun flush() {
            printers.forEach { (_, printer) -> printer.flush() }
        }

        override fun toString(): String {
            return "CompositePrinter$printers"
        }

    }

    internal class MultilinePrinter(delegate: Logger3, val maxLength: Int) : Printer2(delegate) {

        // Prints each line separately, splitting lines longer than maxLength; the throwable goes with the first chunk only.
        override fun printLines(scope: LogScope, tag: LogRecord, msg: String, throwable: Throwable?, vararg args: Any?) {
            // Example with maxLength 4 and "abcdef\nxy": it prints "abcd", "ef" and "xy", and
            // index ends at 10 because the newline skip also runs past the end. An empty line in
            // the middle produces an empty chunk. An empty msg logs nothing but still increments
            // printCount, and its throwable is lost. Args reach only logError.
            var index = 0
            var stackTrace: Throwable? = throwable
            try {
                val length = msg.length
                while (index < length) {
                    var end = msg.indexOf('\n', index)
                    if (end == -1) end = length
                    do {
                        val endC = if (end - index <= maxLength) end else index + maxLength
                        delegate.log(scope, tag, msg.substring(index, endC), stackTrace)
                        stackTrace = null
                        index = endC
                    } while (index < end)
                    index++
                }
                printedUnits += index
                printCount++
            } catch (e: Throwable) {
                // If the delegate throws, the counters are not updated. The index shows how far
                // printing got.
                logError(tag, "Multiline print error ($index)", e, args)
            }
        }

        /**
         * Closes the delegate rather than flushing it, and does nothing when the delegate is not
         * Closeable.
         */
        override fun flush() {
            (delegate as? Closeable)?.close()
        }

        override fun toString(): String {
            val builder = StringBuilder("Printer[").append(delegate)
            if (maxLength != Int.MAX_VALUE) builder.append("; max-length: ").append(maxLength)
            builder.append("; new-lines; printed: ")
                .append(printCount)
                .append("/")
                .append(printedUnits)
                .append("]")
            return builder.toString()
        }

    }

    internal class SingleLinePrinter(delegate: Logger3) : Printer2(delegate) {

        /**
         * The whole message goes in one call, together with the throwable and the args.
         */
        override fun printLines(scope: LogScope, tag: LogRecord, msg: String, throwable: Throwable?, vararg args: Any?) {
            try {
                delegate.log(scope, tag, msg, throwable, *args)
                printedUnits++
                printCount++
            } catch (e: Throwable) {
                logError(tag, "Single line print error", e, args)
            }
        }

        override fun flush() {
            (delegate as? Closeable)?.close()
        }

        override fun toString(): String {
            return "Printer[$delegate; printed: $printCount]"
        }

    }

}
