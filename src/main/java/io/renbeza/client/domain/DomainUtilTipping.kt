@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

/** Tips per employee. */
fun Collection<Transaction>?.tipsPerEmployee(): Map<String?, Amount> =
    tipsPerEmployee(LinkedHashMap<String?, Amount>())

/** Tips per employee. */
fun <M: MutableMap<String?, Amount>> Collection<Transaction>?.tipsPerEmployee(out: M): M = out.apply {
    // A null collection leaves out unchanged, and transactions without a tip are skipped. get
    // returns null for an employee's first tip, so plus must accept a null operand. The default
    // LinkedHashMap keeps employees in first-seen order.
    this@tipsPerEmployee?.forEach { tx ->
        tx.tip?.run { put(employeeReference, amount + get(employeeReference)) }
    }
}

/** Generic sum of given tips. */
fun Collection<Transaction>?.tips() =
    this?.fold(null) { acc: Amount?, tx ->
        tx.tip?.let { acc?.plus(it.amount) ?: it.amount } ?: acc
    }

fun renbezaAppTippingOptionsOf(employeeReference: String? = null) =
    Tipping.Factory.of(employeeReference)

/**
 * Creates and returns a new set of tipping options for the given [variant] and optionally
 * sets the [employeeReference].
 */
fun posAppTippingOptionsOf(variant: TippingVariant, highTip: Double = 100.0, percentages: List<Double>? = null, employeeReference: String? = null) =
    Tipping.Factory.of(variant, highTip, percentages, employeeReference)

/**
 * Same as renbezaAppTippingOptionsOf, with no variant given.
 */
fun tippingOf(employeeReference: String? = null) =
    renbezaAppTippingOptionsOf(employeeReference)

/**
 * Creates and returns a new set of tipping options for the given [variant] and optionally
 * sets the [employeeReference].
 */
fun tippingOf(variant: TippingVariant, highTip: Double = 100.0, percentages: List<Double>? = null, employeeReference: String? = null) =
    posAppTippingOptionsOf(variant, highTip, percentages, employeeReference)

/**
 * Delegates to Tipping.Factory.off().
 */
fun tippingOff() =
    Tipping.Factory.off()

operator fun Tip.component1() = amount

operator fun Tip.component2() = employeeReference

/**
 * Destructuring order is name, total, beforeTap, unknown, and positional callers depend on it.
 */
operator fun TippingVariant.component1() = name

operator fun TippingVariant.component2() = total

operator fun TippingVariant.component3() = beforeTap

operator fun TippingVariant.component4() = unknown
