/*
 * Works out how much of a voucher to apply to a sale, either as a discount against the basket
 * subtotal or as stored value against the amount due. Both functions run a chain of guards that
 * stop at the first failure with Refused and a message. When every guard passes they return Ok,
 * with the amount rounded by roundMoney.
 */
package com.veltevel.data.vouchers

/** Pure voucher discount-allowance and stored-value tender math. */
object VoucherDiscountMath {

    /**
     * Ok carries the amount to apply, plus the figure before the per-transaction and
     * remaining-value caps; Refused carries a message to show.
     */
    sealed class Result {
        data class Ok(val applied: Double, val rateBased: Double) : Result()
        data class Refused(val message: String) : Result()
    }

    /**
     * Derives the discount from mode and rate, then caps it by the per-transaction limit and by
     * the remaining value. Example: a subtotal of 80 at 15 percent gives 12.0; with a 10.0 limit,
     * applied is 10.0 while rateBased stays 12.0.
     */
    fun computeDiscountAllowance(voucher: Voucher, basketSubtotal: Double): Result {
        if (voucher.type != VoucherType.DISCOUNT_ALLOWANCE) {
            return Result.Refused("Voucher is not a discount allowance")
        }
        val remaining = voucher.remainingValue
        if (remaining <= 0.0) {
            return Result.Refused("Voucher has no remaining value")
        }
        // A negative subtotal becomes zero, so it is refused as an empty basket.
        val subtotal = basketSubtotal.coerceAtLeast(0.0)
        if (subtotal <= 0.0) {
            return Result.Refused("Basket is empty")
        }

        var amount = when (voucher.discountMode) {
            VoucherDiscountMode.PERCENTAGE -> {
                val rate = voucher.discountRate ?: 0.0
                if (rate <= 0.0) {
                    return Result.Refused("Voucher has no discount rate")
                }
                roundMoney(subtotal * rate / 100.0)
            }
            // Fixed amount (also used when no mode is set), never more than the basket
            else -> roundMoney((voucher.discountRate?.takeIf { it > 0 } ?: 0.0).coerceAtMost(subtotal))
        }
        if (amount <= 0.0) {
            return Result.Refused("Discount amount is zero")
        }
        // Captured before the caps below, so callers can compare the uncapped discount with what
        // was applied.
        val rateBased = amount

        // A missing or non-positive limit means no cap.
        val perTxn = voucher.perTransactionLimit?.takeIf { it > 0.0 } ?: Double.POSITIVE_INFINITY
        amount = minOf(amount, perTxn)

        val beforeRemaining = amount
        amount = minOf(amount, remaining)
        // Refuses when the remaining value cut the amount; the 0.0001 margin absorbs
        // floating-point noise. Example: 30.0 wanted with 20.0 remaining and partial use off gives
        // 20.0001 < 30.0, so it is refused.
        if (!voucher.allowPartialFinalUse && amount + 0.0001 < beforeRemaining) {
            return Result.Refused("Partial final use not allowed — remaining pool is insufficient")
        }

        amount = roundMoney(amount)
        if (amount <= 0.0) {
            return Result.Refused("Discount amount is zero")
        }
        return Result.Ok(applied = amount, rateBased = rateBased)
    }

    /**
     * Tenders the lesser of remaining value and amount due; rateBased equals applied because no
     * rate is involved. Example: 25.0 remaining against 40.0 due applies 25.0.
     */
    fun computeStoredValueTender(voucher: Voucher, amountDue: Double): Result {
        if (voucher.type != VoucherType.STORED_VALUE) {
            return Result.Refused("Voucher is not stored value")
        }
        val remaining = voucher.remainingValue
        if (remaining <= 0.0) {
            return Result.Refused("Voucher has no remaining value")
        }
        val due = amountDue.coerceAtLeast(0.0)
        if (due <= 0.0) {
            return Result.Refused("Nothing due on this sale")
        }
        val applied = roundMoney(minOf(remaining, due))
        if (applied <= 0.0) {
            return Result.Refused("Tender amount is zero")
        }
        return Result.Ok(applied = applied, rateBased = applied)
    }

    /**
     * Rounds to two decimals through cents; kotlin.math.round sends exact halves to the even
     * neighbour. Example: 19.999 becomes 1999.9, then 2000, then 20.0.
     */
    fun roundMoney(value: Double): Double = (value * 100.0).let { kotlin.math.round(it) / 100.0 }
}
