package com.veltevel

import com.veltevel.postsale.CompletedSale
import com.veltevel.ui.BasketItem

internal class PositivePlusRefundSaleCallback(private val activity: MainActivity, private val items: List<BasketItem>, private val totalNeg: Double, private val discountTotal: Double, private val paymentsJson: String) : (CompletedSale) -> Unit {
    override fun invoke(sale: CompletedSale) {
        // The discount and payments JSON are passed in ready-made, and the receipt is labelled as
        // a card refund.
        activity.onCardSaleComplete(sale, activity.basketReceiptForKind(items, totalNeg, discountTotal, 0.0, "Card refund"), paymentsJson = paymentsJson)
    }
}
