package io.renbeza.client.meta.format

import io.renbeza.client.meta.logging.Levelable
import io.renbeza.client.meta.logging.ValueFormatter

import java.util.Locale

/**
 * Formats a long list in a way it keeps the number of characters low
 * when calling `toString()` function.
 *
 * For example, by default, it displays long list as so,
 *
 * ```
 *   145:[a,b,..,y,z]
 * ```
 *
 * @property maxShown number of items shown, rounded up to an even number and at least 4
 * @property extractor returns the list to format for a value, or `null` to use `toString()`
 */
internal class ListFormatter(maxShown: Int = 4, val extractor: (Any?) -> List<*>?) : ValueFormatter {

    /**
     * Odd values round up and small ones rise to 4, so 5 becomes 6 and 1 becomes 4.
     */
    val maxShown = (if (maxShown % 2 == 1) maxShown + 1 else maxShown).coerceAtLeast(4)

    override fun format(locale: Locale,
                        levelable: Levelable,
                        level: Int,
                        tag: String,
                        value: Any?,
                        alternate: Boolean,
                        index: Int?): String = if (alternate) {
        // Only the alternate form is shortened; a null extractor result falls back to toString().
        extractor(value)?.let { items ->
            val size = items.size
            // Each end contributes half, so 145 items with maxShown 4 show two from each end.
            val half = size.coerceAtMost(maxShown) / 2
            // The size prefix appears from three times maxShown upward, which is 12 items by
            // default.
            var ret = if (size < maxShown * 3) "[" else "$size:["
            for (it in 0 until half) {
                ret += items[it].toString() + ","
            }
            ret += ".."
            // Counts down so the tail items keep their list order.
            for (it in (half - 1) downTo 0) {
                ret += "," + items[size - it - 1].toString()
            }
            ret + "]"
        } ?: value.toString()
    } else {
        value.toString()
    }

    override fun toString(): String = "[$maxShown]"

}
