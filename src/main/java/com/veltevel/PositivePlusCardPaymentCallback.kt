package com.veltevel

import com.veltevel.data.positiveplus.PositivePlusPaymentsJson
import com.veltevel.data.positiveplus.PositivePlusTransactionResult
import com.veltevel.ui.BasketItem

internal class PositivePlusCardPaymentCallback(private val activity: MainActivity, private val items: List<BasketItem>, private val total: Double) : (PositivePlusTransactionResult) -> Unit {
    override fun invoke(result: PositivePlusTransactionResult) {
        val paymentsJson = PositivePlusPaymentsJson.build(result)
        // With no UTI from the terminal, a prefixed millisecond timestamp becomes the sale
        // reference.
        val uti = result.uti ?: "positive-plus-${System.currentTimeMillis()}"
        // The receipt's discount is the sum of the per-item discounts, shown against the full
        // total.
        val discountTotal = items.sumOf { it.discountAmount }
        activity.completePayment(items, "card", paymentsJson, 0.0, uti) { sale ->
            activity.onCardSaleComplete(sale, activity.basketReceiptForKind(items, total, discountTotal, 0.0, "Card"), paymentsJson = paymentsJson)
        }
    }
}
