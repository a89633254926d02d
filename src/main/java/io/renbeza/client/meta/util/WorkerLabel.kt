/*
 * Always returns the fixed string "!worker" whenever it is invoked.
 */
package io.renbeza.client.meta.util

object WorkerLabel : () -> String {
    override fun invoke(): String {
        return "!worker"
    }
}
