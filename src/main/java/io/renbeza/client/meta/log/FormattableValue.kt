/*
 * Wraps one value as a java.util.Formattable so that a Formatter's %s conversion renders it
 * through the ValueFormatter. formatTo decides whether the value is shown as one item or as a
 * collection. If the converter returns a prefix, suffix and separator for a collection, each
 * element is formatted on its own with its index. Otherwise the whole value is formatted once.
 * formatValue applies precision truncation, case flags and width padding to each item separately.
 */
package io.renbeza.client.meta.log

import io.renbeza.client.meta.logging.ValueFormatter
import java.util.Formattable
import java.util.FormattableFlags
import java.util.Formatter

public class FormattableValue(
    private val leveler: Leveler,
    private val level: Int,
    private val tag: String?,
    private val converter: ValueFormatter,
    private val value: Any?,
) : Formattable {

    private fun formatValue(item: Any?, f: Formatter, flags: Int, width: Int, precision: Int, lineIndex: Int?) {
        val alternate = (flags and FormattableFlags.ALTERNATE) == FormattableFlags.ALTERNATE
        var formatted = convertValue(converter, f.locale(), leveler, item, level, tag, alternate, lineIndex) ?: "null"

        // Truncation keeps precision - 1 characters and marks the cut with '*', so the result is
        // exactly precision long. A string whose length equals the precision is also cut:
        // precision 5 turns "abcde" into "abcd*".
        if (precision != -1 && formatted.length >= precision) {
            formatted = formatted.substring(0, precision - 1) + "*"
        }

        if ((flags and FormattableFlags.UPPERCASE) == FormattableFlags.UPPERCASE) {
            // With the uppercase flag, adding the alternate flag ('#') gives lowercase instead.
            formatted = if (alternate) {
                formatted.lowercase(f.locale())
            } else {
                formatted.uppercase(f.locale())
            }
        }

        val sb = StringBuilder(formatted)
        // Pads with spaces up to width. For example, width 6 and "ab" add 4 spaces, on the right
        // when '-' is set and on the left otherwise.
        if (sb.length < width) {
            val rightFill = (flags and FormattableFlags.LEFT_JUSTIFY) == FormattableFlags.LEFT_JUSTIFY
            val fillCount = width - sb.length
            for (i in 0 until fillCount) {
                if (rightFill)
                    sb.append(' ')
                else
                    sb.insert(0, ' ')
            }
        }
        f.format("%s", sb.toString())
    }

    override fun formatTo(f: Formatter, flags: Int, width: Int, precision: Int) {
        val collection = value as? Collection<*>
        val lines = collection?.let { converter.formatCollection(f.locale(), it as Collection<Any?>) }
        // A non-collection value, or a collection that the converter rejects by returning null, is
        // formatted as a single value with no line index.
        if (collection == null || lines == null) {
            formatValue(value, f, flags, width, precision, null)
        } else {
            val (prefix, suffix, separator) = lines
            f.format(prefix)
            for ((i, item) in collection.withIndex()) {
                if (i > 0) {
                    f.format(separator)
                }
                // Width and precision apply to each element, not to the joined output.
                formatValue(item, f, flags, width, precision, i)
            }
            f.format(suffix)
        }
    }

    override fun toString(): String {
        return value?.toString() ?: "null"
    }

}
