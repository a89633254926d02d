package com.veltevel

import com.veltevel.data.positive.PositivePaymentsJson
import com.veltevel.data.positive.PositiveTransactionResult
import com.veltevel.ui.BasketItem

internal class PositiveCardPaymentCallback(private val activity: MainActivity, private val items: List<BasketItem>, private val total: Double) : (PositiveTransactionResult) -> Unit {
    override fun invoke(result: PositiveTransactionResult) {
        val paymentsJson = PositivePaymentsJson.build(result)
        // With no UTI from the terminal, a prefixed millisecond timestamp becomes the sale
        // reference.
        val uti = result.uti ?: "positive-${System.currentTimeMillis()}"
        // The receipt's discount is the sum of the per-item discounts.
        val discountTotal = items.sumOf { it.discountAmount }
        activity.completePayment(items, "card", paymentsJson, 0.0, uti) { sale ->
            activity.onCardSaleComplete(sale, activity.basketReceiptForKind(items, total, discountTotal, 0.0, "Card"), paymentsJson = paymentsJson)
        }
    }
}
