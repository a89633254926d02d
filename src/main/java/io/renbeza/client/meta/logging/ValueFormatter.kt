package io.renbeza.client.meta.logging

import java.util.Locale

/**
 * Formats log arguments at runtime for [Logger2].
 */
fun interface ValueFormatter {
    fun format(locale: Locale, levelable: Levelable, level: Int, tag: String, arg: Any?, alternate: Boolean, index: Int?): String
    /**
     * The default returns the shared LIST_FORMAT triple and ignores both locale and
     * argument.
     */
    fun formatCollection(locale: Locale, arg: Collection<*>): Triple<String,String,String>? = LIST_FORMAT
}
