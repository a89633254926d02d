/*
 * Holds one localised message with its code, text, locale and domain; toString shows the code and
 * the text.
 */
package io.renbeza.client.meta.dispatch

import java.util.Locale

class LocalizedMessage(
    val messageCode: String,
    val message: String,
    val locale: Locale,
    val domain: String
) {
    fun codeHash(): Int = messageCode.hashCode()

    override fun toString(): String {
        return "$messageCode - $message"
    }
}
