/*
 * Decides whether a processed request is accepted for a given terminal state.
 */
package io.renbeza.client.meta.dispatch

internal interface ProcessingPolicy {
    fun accept(requestStream: ProcessedRequest<*>, terminalState: Long): Boolean
}
