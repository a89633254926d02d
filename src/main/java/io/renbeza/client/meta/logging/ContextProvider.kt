/*
 * Supplies extra key-value context for a log scope and tag.
 */
package io.renbeza.client.meta.logging

fun interface ContextProvider {
    fun context(scope: LogScope, tag: LogTag): Map<String, Any?>
}
