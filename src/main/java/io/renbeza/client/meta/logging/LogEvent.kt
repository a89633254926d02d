package io.renbeza.client.meta.logging

/**
 * Interface for log events.
 */
interface LogEvent {
    /** Log message */
    val message: String

    /** Optional throwable */
    val throwable: Throwable?

    /** Message arguments */
    val args: Array<out Any?>
}
