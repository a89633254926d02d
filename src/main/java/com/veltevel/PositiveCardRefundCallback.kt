package com.veltevel

import com.veltevel.data.positive.PositivePaymentsJson
import com.veltevel.data.positive.PositiveTransactionResult
import com.veltevel.ui.BasketItem

internal class PositiveCardRefundCallback(private val activity: MainActivity, private val items: List<BasketItem>, private val totalNeg: Double) : (PositiveTransactionResult) -> Unit {
    override fun invoke(result: PositiveTransactionResult) {
        val paymentsJson = PositivePaymentsJson.build(result)
        // The refund fallback reference has its own prefix, so it stays apart from sale
        // references.
        val uti = result.uti ?: "positive-refund-${System.currentTimeMillis()}"
        val discountTotal = items.sumOf { it.discountAmount }
        // The sale is recorded with method card; only the receipt label and the totalNeg amount
        // mark it as a refund.
        activity.completePayment(items, "card", paymentsJson, 0.0, uti) { sale ->
            activity.onCardSaleComplete(sale, activity.basketReceiptForKind(items, totalNeg, discountTotal, 0.0, "Card refund"), paymentsJson = paymentsJson)
        }
    }
}
