/*
 * Always returns the fixed text "!main" as a character sequence.
 */
package io.renbeza.client.meta.util

object MainThreadName : () -> CharSequence {
    override fun invoke(): CharSequence {
        return "!main"
    }
}
