package io.renbeza.client

/**
 * Provides a [Logger].
 */
interface LogProvider {
    /**
     * The logger of this provider.
     */
    val log: Logger
}
