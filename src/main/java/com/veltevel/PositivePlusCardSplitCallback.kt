package com.veltevel

import com.veltevel.data.positiveplus.PositivePlusTransactionResult
import com.veltevel.ui.PartPayment

internal class PositivePlusCardSplitCallback(private val onCardAdded: (List<PartPayment>) -> Unit, private val existingPayments: List<PartPayment>, private val amount: Double) : (PositivePlusTransactionResult) -> Unit {
    override fun invoke(result: PositivePlusTransactionResult) {
        // Adds one card part for the whole amount, with a prefixed millisecond timestamp as
        // reference when no UTI comes back.
        val uti = result.uti ?: "positive-plus-${System.currentTimeMillis()}"
        onCardAdded(existingPayments + PartPayment("card", amount, uti))
    }
}
