package com.veltevel.data.nearpay

import java.math.BigDecimal
import java.math.RoundingMode

object NearpayAmounts {
    /** Converts POS major currency units to halalas for [NearpaySoftPosActions.purchase]. */
    fun toMinorUnits(amount: Double): Int {
        // Zero and negative amounts, including -0.0, both return 0.
        if (amount <= 0.0) return 0
        // Rounds half up to cents first: 12.345 becomes 12.35, returned as 1235.
        return BigDecimal.valueOf(amount)
            .setScale(2, RoundingMode.HALF_UP)
            .multiply(BigDecimal(100))
            .toInt()
    }
}
