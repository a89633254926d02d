/*
 * Formats log values for one output type: Output values render themselves through toOutput, and
 * other values use toString. Collections get CSV delimiters when the type's delegate is CSV, null
 * for Pagination, and the interface default otherwise.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.delegate
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.meta.dispatch.Pagination
import io.renbeza.client.meta.logging.Levelable
import io.renbeza.client.meta.logging.ValueFormatter
import java.util.Locale

internal class OutputFormatter(private val outputType: OutputType<*>) : ValueFormatter {
    override fun format(locale: Locale, levelable: Levelable, level: Int, tag: String, value: Any?, alternate: Boolean, index: Int?): String {

        // If toOutput returns null, the raw value is used instead, and a null value prints as
        // "null".
        val formatted = if (value is Output) {
            value.toOutput(outputType, alternate, index, level, tag)
        } else {
            null
        } ?: value

        return formatted.toString()
    }

    override fun formatCollection(locale: Locale, value: Collection<Any?>): Triple<String, String, String>? {
        return if (value is Pagination<*>) {
            null

        } else if (outputType.delegate() == OutputTypes.CSV) {

            // CSV: no prefix, lines separated by \n, no suffix.
            Triple("", "\n", "")

        } else {

            super.formatCollection(locale, value)
        }
    }

    override fun toString() = outputType.toString()
}
