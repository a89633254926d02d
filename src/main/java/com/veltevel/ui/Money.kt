/*
 * Works in pounds held as Double, rounding to pence before comparing or splitting. Splitting
 * converts to whole pence first, so the shares add back up to the rounded total.
 */
package com.veltevel.ui

import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow

/** Rounding and splitting helpers for pound amounts held as Double. */
object Money {

    fun roundPounds(value: Double): Double = roundToMinorUnits(value, 2)

    fun roundToMinorUnits(value: Double, fractionDigits: Int): Double {
        // A fractionDigits of zero or less rounds to whole units. kotlin.math.round sends ties to
        // the even integer, e.g. roundPounds(0.125) gives 12.5 → 12 → 0.12.
        val factor = if (fractionDigits <= 0) 1.0 else 10.0.pow(fractionDigits.toDouble())
        return kotlin.math.round(value * factor) / factor
    }

    fun basketPayableTotal(items: List<BasketItem>): Double =
        roundPounds(items.sumOf { it.lineTotal })

    /** True when tendered is enough to settle [payable], within half a penny rounding tolerance. */
    fun tenderCoversPayable(tendered: Double, payable: Double): Boolean =
        roundPounds(tendered) + 0.005 >= roundPounds(payable)

    /** Split [amountPounds] into [shares] parts that sum to the rounded total. */
    fun evenSharePlan(amountPounds: Double, shares: Int): List<Double> {
        if (shares < 1) return listOf(roundPounds(amountPounds))
        val totalPence = kotlin.math.round(roundPounds(amountPounds) * 100).toLong()
        if (shares == 1) return listOf(roundPounds(totalPence / 100.0))
        // For £10 over 3 shares: totalPence is 1000 and basePence is 333, so the first two shares
        // are 3.33 and the last gets 1000 − 666 = 334, i.e. 3.34.
        val basePence = totalPence / shares
        val amounts = MutableList(shares) { roundPounds(basePence / 100.0) }
        val assignedPence = kotlin.math.round(amounts[0] * (shares - 1) * 100).toLong()
        amounts[shares - 1] = roundPounds((totalPence - assignedPence) / 100.0)
        return amounts
    }

    fun nextShareAmount(remainingPounds: Double, sharesLeft: Int): Double {
        // With zero, negative or one share left, the whole remainder is returned; otherwise the
        // base even share is returned, leaving the extra pence for the final share.
        if (sharesLeft <= 0) return roundPounds(remainingPounds)
        if (sharesLeft == 1) return roundPounds(remainingPounds)
        return evenSharePlan(remainingPounds, sharesLeft).first()
    }

    fun amountEntryString(value: Double): String {
        val pounds = roundPounds(value)
        // Near-zero amounts give empty text; whole pounds print without decimals, e.g. 5.0 → "5",
        // and anything else prints two decimals, e.g. 5.5 → "5.50".
        if (abs(pounds) < 1e-7) return ""
        return if (pounds % 1.0 == 0.0) pounds.toLong().toString() else String.format(Locale.US, "%.2f", pounds)
    }
}
