/*
 * Describes what a connected client and its terminal support: identity, store and terminal,
 * currencies, locales, schemes, card application IDs, actions, tipping variants, readiness and
 * privileges, with rendering inherited from Output. Some members are computed from others, such as
 * target from targetApp and the deprecated terminalId from terminal. The indexing operators look
 * up AIDs through the terminal and schemes by ID. Their two-argument forms return the given
 * default when the lookup yields null.
 */
package io.renbeza.client

import io.renbeza.client.domain.Acquirer
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.Terminal
import io.renbeza.client.domain.TippingVariant
import java.util.Currency
import java.util.Locale

interface Capabilities : Output {

    val target: RenbezaTarget get() = targetApp.target

    val targetApp: RenbezaTargetApp

    val partnerId: String?

    val terminalConfigId: String?

    val descriptor: Descriptor?

    val store: Store?

    @get:Deprecated("As of 1.7.1, use AcquirerTerminal.terminalId", ReplaceWith("terminal.acquirerTerminals[x].terminalId"))
    val terminalId: String? get() = terminal?.id

    @get:Deprecated("As of 1.7.0, use Capabilities.terminal.acquirerTerminals", ReplaceWith("terminal.acquirerTerminals"))
    val acquirer: Acquirer?

    @get:Deprecated("As of 1.5.4, use Readiness.locked", ReplaceWith("readiness.locked"))
    val locked: Boolean?

    @get:Deprecated("As of 1.7.0, use Capabilities.terminal?.cancellation?.interval", ReplaceWith("terminal.cancellation?.interval ?: (10*60*1000)"))
    val cancellationInterval: Long

    @get:Deprecated("As of 1.5.4, use Readiness.authenticated", ReplaceWith("readiness.authenticated"))
    val authenticated: Boolean?

    val terminal: Terminal?

    val paymentServiceProvider: PaymentServiceProvider?

    val defaultScheme: Scheme?

    val supportedCurrencies: Set<Currency>

    val supportedLocales: Set<Locale>

    val supportedSchemes: Set<Scheme>

    val supportedApplicationIds: Map<String, Aid>

    /**
     * Keys are action classes; supportedAction in CapabilitiesUtil matches every key the action's
     * class is assignable to and keeps the most restrictive compatibility among them.
     */
    val supportedActions: Map<Class<out Action<*>>, ClientCompatibility>

    val supportedLocalisedTextIds: Set<Int>

    val supportedTippingVariants: Set<TippingVariant>

    val readiness: Readiness?

    val compatibility: ClientCompatibility?

    val privileges: Set<Privilege>

    /**
     * Yields null whenever no terminal is present, before any AID matching is attempted.
     */
    operator fun get(aid: String): Aid? = terminal?.supportedOrNull(aid)

    operator fun get(aid: String, default: Aid?): Aid? = get(aid) ?: default

    operator fun get(schemeId: Int?): Scheme?

    operator fun get(schemeId: Int?, default: Scheme?): Scheme? = get(schemeId) ?: default

    operator fun contains(action: Class<out Action<*>>?): Boolean

    operator fun contains(privilege: Privilege?): Boolean

    abstract override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T

}
