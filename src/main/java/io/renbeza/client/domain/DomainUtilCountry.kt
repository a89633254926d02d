/*
 * Reports whether a sequence holds only Unicode digits, stepping by code point; empty input
 * returns true.
 */
@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

internal fun CharSequence.digitsOnly(): Boolean {
    var i = 0
    while (i < length) {
        val codePoint = Character.codePointAt(this, i)
        if (!Character.isDigit(codePoint)) return false
        i += Character.charCount(codePoint)
    }
    return true
}
