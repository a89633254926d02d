/*
 * Formats log values, showing an Output in its short string form only when the alternate form is
 * requested; any other value, including null or a non-alternate Output, goes through toString.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.toShortString
import io.renbeza.client.Output
import io.renbeza.client.meta.logging.Levelable
import io.renbeza.client.meta.logging.ValueFormatter
import java.util.Locale

internal class ShortStringFormatter : ValueFormatter {
    override fun format(locale: Locale, levelable: Levelable, level: Int, tag: String, value: Any?, alternate: Boolean, index: Int?): String {

        // Short representation of outputs when the alternate form is requested.

        return if (value is Output && alternate) {
            value.toShortString()
        } else {
            value
        }.toString()
    }
}
