package io.renbeza.client.meta.format3

import java.util.SortedMap

/** Returns if every code point of [text] is a digit. */
fun isDigits(text: CharSequence): Boolean {
    val length = text.length
    var i = 0
    while (i < length) {
        // Steps by code point so supplementary-plane digits count; an empty text returns true.
        val codepoint = Character.codePointAt(text, i)
        if (!Character.isDigit(codepoint)) return false
        i += Character.charCount(codepoint)
    }
    return true
}

/** Returns if [traits] is empty or has at least one trait that is not unknown. */
fun hasRequiredTraits(traits: SortedMap<String, Trait>): Boolean {
    return traits.isEmpty() || traits.values.find { !it.isUnknown } != null
}
