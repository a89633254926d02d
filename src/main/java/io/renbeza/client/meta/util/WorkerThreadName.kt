/*
 * Always returns the fixed text "!worker" as a character sequence.
 */
package io.renbeza.client.meta.util

object WorkerThreadName : () -> CharSequence {
    override fun invoke(): CharSequence {
        return "!worker"
    }
}
