package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.OutputType
import java.util.Currency

/**
 * A terminal, which may represent several acquirer terminals when it has a mixed profile.
 *
 * Use [acquirerTerminals] to get all acquirer terminals.
 */
interface Terminal : TerminalPolicy, Output, Iterable<AcquirerTerminal> {

    /**
     * Overrides the processor declared by a supertype. With a mixed profile each acquirer terminal
     * carries its own processor, so use processors() to get all of them.
     */
    override val processor: PaymentProcessor?

    /** The store this terminal belongs to. */
    val store: Store

    /**
     * The currencies supported by this terminal.
     */
    val supportedCurrencies: Set<Currency>

    /**
     * The identifier of the acquirer terminal, kept for backward compatibility.
     * Use [AcquirerTerminal.terminalId] of the [acquirerTerminals] instead.
     */
    @Deprecated("As of 1.7.1, use AcquirerTerminal.terminalId", ReplaceWith("terminal.acquirerTerminals[x].terminalId"))
    val id: String?

    /**
     * Known acquirer terminals for this terminal. A terminal with a mixed profile contains several items.
     */
    val acquirerTerminals: Set<AcquirerTerminal>

    /** The configuration id of this terminal. */
    val configId: String

    /** The partner id, if any. */
    val partnerId: String?

    /** Whether this terminal is ready. */
    val ready: Boolean

    /** When this terminal was created, if known. */
    val created: Long?

    /** When this terminal was last changed, if known. */
    val changed: Long?

    fun acquirerTerminal(processor: PaymentProcessor?): AcquirerTerminal?

    fun acquirerTerminal(aid: String): AcquirerTerminal?

    fun configuredApplicationIds(processor: PaymentProcessor?): Map<String, AcquirerAid>

    /**
     * This terminal-wide policy is never null, unlike the per-processor lookup below.
     */
    override val cancellationPolicy: CancellationPolicy

    /**
     * The result is nullable, so callers must handle a processor that has no policy. The
     * TerminalUtil overloads pass a null processor when their own argument is null. The same holds
     * for refundPolicy and loyaltyPolicy.
     */
    fun cancellationPolicy(processor: PaymentProcessor?): CancellationPolicy?

    fun supportedApplicationIds(processor: PaymentProcessor?): Map<String, Aid>

    override val refundPolicy: RefundPolicy?

    fun refundPolicy(processor: PaymentProcessor?): RefundPolicy?

    override val loyaltyPolicy: LoyaltyPolicy?

    fun loyaltyPolicy(processor: PaymentProcessor?): LoyaltyPolicy?

    override fun immutable() = true

    override fun hashCode(): Int

    override fun equals(other: Any?): Boolean

    override fun toString(): String

    /**
     * Iterates the acquirer terminals, so a Terminal can be used directly in for loops and
     * collection operations.
     */
    override fun iterator(): Iterator<AcquirerTerminal>

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T
}
