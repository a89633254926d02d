package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.OutputType

/**
 * A terminal at an acquirer, iterable over its AIDs.
 */
interface AcquirerTerminal : TerminalPolicy, Policy, Iterable<Aid>, Output {

    /** The ID of the store that is used by the acquirer. */
    val acquirerStoreId: String

    /** The ID of the terminal that is used by the acquirer. */
    val acquirerTerminalId: String

    /**
     * Returns the same value as acquirerTerminalId.
     */
    @Deprecated("As of 1.7.1, use terminalId", ReplaceWith("acquirerTerminalId"))
    val id: String get() = acquirerTerminalId

    /**
     * Separate from acquirerTerminalId, which the deprecated id still returns.
     */
    val terminalId: String

    override val processor: PaymentProcessor

    /**
     * Never derived unless an implementation overrides this.
     */
    override val derived get() = false

    override fun equals(other: Any?): Boolean
    override fun hashCode(): Int
    override fun toString(): String
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T

}
