/*
 * Formats an argument with toString; when alt is set it is first mapped to a list and summarized,
 * giving "null" if unmapped.
 */
package io.renbeza.client.meta.logging

import java.util.Locale

class ListFormatter(private val transform: (Any?) -> List<*>?) : ValueFormatter {
    override fun format(
        locale: Locale,
        scope: Levelable,
        level: Int,
        tag: String,
        arg: Any?,
        alt: Boolean,
        index: Int?
    ) = (if (alt) transform(arg)?.summarize() else arg).toString()

    override fun toString() = "[]"
}
