package io.renbeza.client.meta.format2

import java.util.Locale

/** Helpers shared by the receipt template parser, the bindings and the selectors. */
object ParseUtil {

    /** Prefix of field names in selectors, such as "FIELD_AID". */
    const val FIELD_PREFIX = "FIELD_"

    private val rightToLeftLanguages = setOf("ar", "dv", "fa", "he", "iw", "ji", "ku", "ps", "sd", "ug", "ur", "yi")

    /** Whether text of the [locale]'s language runs from right to left. */
    @JvmStatic
    fun isRightToLeft(locale: Locale): Boolean = locale.language.lowercase(Locale.US) in rightToLeftLanguages

    /** The key a field is stored under: trimmed, uppercase, with spaces, dots and dashes as '_'. */
    @JvmStatic
    fun canonicalKey(field: String): String =
        field.trim().uppercase(Locale.US).replace(' ', '_').replace('.', '_').replace('-', '_')

    /** The field named by a selector name: "FIELD_AID" gives "AID". */
    @JvmStatic
    fun toField(name: String): String = canonicalKey(name.removePrefix(FIELD_PREFIX))

    /**
     * Reads a field value as sent: the escapes \n, \t and \\ become their characters; [trim] drops
     * surrounding whitespace.
     */
    @JvmStatic
    fun parse(text: String, trim: Boolean): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val c = text[i++]
            if (c == '\\' && i < text.length) {
                out.append(when (val n = text[i++]) { 'n' -> '\n'; 't' -> '\t'; else -> n })
            } else out.append(c)
        }
        return if (trim) out.trim().toString() else out.toString()
    }
}
