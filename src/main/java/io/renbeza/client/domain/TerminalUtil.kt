/*
 * Extension functions over terminals and their policies. Component operators let callers
 * destructure a Terminal, AcquirerTerminal or policy. The Acquirer, AcquirerTerminal and
 * AcquirerAid overloads take that argument's processor and pass it to the Terminal's
 * processor-keyed method, giving an empty map or null when the receiver is null. The Boolean
 * helpers turn a policy's compatibility level into yes or no, with a stricter threshold for
 * policies that are not derived. Through JvmName and JvmMultifileClass, Java callers reach these
 * functions as static methods on a TerminalUtil facade, which may also hold functions from other
 * files with the same name.
 */
@file:JvmName("TerminalUtil")
@file:JvmMultifileClass

package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.ifAvailable
import java.util.Currency

/**
 * Component order fixes what destructuring binds, so `val (configId, store) = terminal` takes the
 * first two. Reordering or inserting entries silently rebinds existing destructuring declarations.
 */
operator fun Terminal.component1() = configId
operator fun Terminal.component2() = store
operator fun Terminal.component3() = acquirerTerminals
operator fun Terminal.component4() = supportedApplicationIds
operator fun Terminal.component5() = supportedCurrencies
operator fun Terminal.component6() = partnerId

/**
 * AcquirerTerminal destructures into nine positions in this order, with compatibility last.
 */
operator fun AcquirerTerminal.component1() = processor
operator fun AcquirerTerminal.component2() = terminalId
operator fun AcquirerTerminal.component3() = acquirerTerminalId
operator fun AcquirerTerminal.component4() = acquirerStoreId
operator fun AcquirerTerminal.component5() = supportedApplicationIds
operator fun AcquirerTerminal.component6() = cancellationPolicy
operator fun AcquirerTerminal.component7() = loyaltyPolicy
operator fun AcquirerTerminal.component8() = refundPolicy
operator fun AcquirerTerminal.component9() = compatibility

/**
 * Lets callers write `policy[aid]` even on a nullable policy. A null receiver or an unconfigured
 * AID both give null instead of an exception, because the lookup uses configuredOrNull.
 */
operator fun TerminalPolicy?.get(aid: String): AcquirerAid? = this?.configuredOrNull(aid)

/**
 * Each policy's last position is its derived flag, which the Boolean helpers below use to pick
 * their threshold.
 */
operator fun CancellationPolicy.component1() = latest
operator fun CancellationPolicy.component2() = interval
operator fun CancellationPolicy.component3() = deadline
operator fun CancellationPolicy.component4() = processor
operator fun CancellationPolicy.component5() = derived

operator fun RefundPolicy.component1() = linked
operator fun RefundPolicy.component2() = processor
operator fun RefundPolicy.component3() = derived

operator fun LoyaltyPolicy.component1() = supported
operator fun LoyaltyPolicy.component2() = processor
operator fun LoyaltyPolicy.component3() = derived

/** @see Terminal.configuredApplicationIds */
fun Terminal?.configuredApplicationIds(acquirer: Acquirer?): Map<String, AcquirerAid> =
    this?.configuredApplicationIds(acquirer?.processor) ?: emptyMap()

/** @see Terminal.configuredApplicationIds */
fun Terminal?.configuredApplicationIds(acquirerTerminal: AcquirerTerminal?): Map<String, AcquirerAid> =
    this?.configuredApplicationIds(acquirerTerminal?.processor) ?: emptyMap()

/** @see Terminal.configuredApplicationIds */
fun Terminal?.configuredApplicationIds(acquirerAid: AcquirerAid?): Map<String, AcquirerAid> =
    this?.configuredApplicationIds(acquirerAid?.getProcessor()) ?: emptyMap()

/** @see Terminal.supportedApplicationIds */
fun Terminal?.supportedApplicationIds(acquirer: Acquirer?): Map<String, Aid> =
    this?.supportedApplicationIds(acquirer?.processor) ?: emptyMap()

/** @see Terminal.supportedApplicationIds */
fun Terminal?.supportedApplicationIds(acquirerTerminal: AcquirerTerminal?): Map<String, Aid> =
    this?.supportedApplicationIds(acquirerTerminal?.processor) ?: emptyMap()

/** @see Terminal.cancellationPolicy */
fun Terminal?.cancellationPolicy(acquirer: Acquirer?): CancellationPolicy? =
    this?.cancellationPolicy(acquirer?.processor)

/** @see Terminal.cancellationPolicy */
fun Terminal?.cancellationPolicy(acquirerTerminal: AcquirerTerminal?): CancellationPolicy? =
    this?.cancellationPolicy(acquirerTerminal?.processor)

/** @see Terminal.cancellationPolicy */
fun Terminal?.cancellationPolicy(acquirerAid: AcquirerAid?): CancellationPolicy? =
    this?.cancellationPolicy(acquirerAid?.getProcessor())

/** @see Terminal.refundPolicy */
fun Terminal?.refundPolicy(acquirer: Acquirer?): RefundPolicy? =
    this?.refundPolicy(acquirer?.processor)

/** @see Terminal.refundPolicy */
fun Terminal?.refundPolicy(acquirerTerminal: AcquirerTerminal?): RefundPolicy? =
    this?.refundPolicy(acquirerTerminal?.processor)

/** @see Terminal.refundPolicy */
fun Terminal?.refundPolicy(acquirerAid: AcquirerAid?): RefundPolicy? =
    this?.refundPolicy(acquirerAid?.getProcessor())

/** @see Terminal.loyaltyPolicy */
fun Terminal?.loyaltyPolicy(acquirer: Acquirer?): LoyaltyPolicy? =
    this?.loyaltyPolicy(acquirer?.processor)

/** @see Terminal.loyaltyPolicy */
fun Terminal?.loyaltyPolicy(acquirerTerminal: AcquirerTerminal?): LoyaltyPolicy? =
    this?.loyaltyPolicy(acquirerTerminal?.processor)

/** @see Terminal.loyaltyPolicy */
fun Terminal?.loyaltyPolicy(acquirerAid: AcquirerAid?): LoyaltyPolicy? =
    this?.loyaltyPolicy(acquirerAid?.getProcessor())

/** @see CancellationPolicy.latest */
fun CancellationPolicy?.latest(): Boolean {
    // True only when the policy and its latest level are both non-null and the level reaches the
    // threshold under ClientCompatibility's ordering. The threshold is PARTIAL for a derived
    // policy and FULL otherwise. So a derived policy at PARTIAL gives true, while a non-derived
    // one at PARTIAL gives false. Copying the property into a local val lets the compiler
    // smart-cast it to non-null.
    if (this != null) {
        val latest = latest
        if (latest != null) {
            return latest >= if (derived) ClientCompatibility.PARTIAL else ClientCompatibility.FULL
        }
    }
    return false
}

/** @see RefundPolicy.linked */
fun RefundPolicy?.linked(): Boolean {
    // Same threshold rule as latest(), applied to linked. A null policy or a null linked level
    // gives false.
    if (this != null) {
        val linked = linked
        if (linked != null) {
            return linked >= if (derived) ClientCompatibility.PARTIAL else ClientCompatibility.FULL
        }
    }
    return false
}

/** @see LoyaltyPolicy.supported */
fun LoyaltyPolicy?.supported(): Boolean {
    // Same threshold rule applied to supported. A derived policy needs at least PARTIAL, and any
    // other needs FULL.
    if (this != null) {
        val supported = supported
        if (supported != null) {
            return supported >= if (derived) ClientCompatibility.PARTIAL else ClientCompatibility.FULL
        }
    }
    return false
}

/** The processors of the terminal's acquirer terminals. */
fun Terminal?.processors(): List<PaymentProcessor> = this?.acquirerTerminals?.map { it.processor } ?: emptyList()

/**
 * Return the currency associated to the terminals store.
 *
 * @see Country.currency
 */
fun Terminal?.defaultCurrency(): Currency? = this?.store?.country?.currency()

/**
 * Return the [Terminal.defaultCurrency] or a currency derived from [default], if any.
 *
 * @see Currencies.of
 */
fun Terminal?.defaultCurrency(default: Any?): Currency? = defaultCurrency() ?: Currencies.of(default)

/** Returns the processor whose terminal prefix the given id starts with, if any. */
@Deprecated("As of 1.6.1, a PaymentProcessor cannot be reliably deduced from a terminal id")
fun processor(id: String?): PaymentProcessors? {
    // Walks PaymentProcessors in the order values() returns them and stops at the first whose
    // terminalPrefix starts the id, ignoring case. If the ifAvailable check returns anything but
    // true, including null, that processor is skipped. A null id or no match gives null.
    if (id != null)
        for (processor in PaymentProcessors.values())
            if (processor.terminalPrefix.ifAvailable { id.startsWith(it, true) } == true)
                return processor
    return null
}
