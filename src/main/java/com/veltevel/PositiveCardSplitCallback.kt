package com.veltevel

import com.veltevel.data.positive.PositiveTransactionResult
import com.veltevel.ui.PartPayment

internal class PositiveCardSplitCallback(private val onCardAdded: (List<PartPayment>) -> Unit, private val existingPayments: List<PartPayment>, private val amount: Double) : (PositiveTransactionResult) -> Unit {
    override fun invoke(result: PositiveTransactionResult) {
        // Adds one card part for the whole amount, with a prefixed millisecond timestamp as
        // reference when no UTI comes back.
        val uti = result.uti ?: "positive-${System.currentTimeMillis()}"
        onCardAdded(existingPayments + PartPayment("card", amount, uti))
    }
}
