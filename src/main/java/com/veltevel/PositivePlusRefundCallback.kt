/*
 * Builds the callback that runs when a PositivePlus refund transaction returns. It turns the
 * result into a card payment completed on the activity, with a follow-up sale callback carrying
 * the refund totals.
 */
package com.veltevel

import com.veltevel.data.positiveplus.PositivePlusPaymentsJson
import com.veltevel.data.positiveplus.PositivePlusTransactionResult
import com.veltevel.ui.BasketItem

/**
 * Every basket item's discount is summed before completion, so an empty basket gives 0.0. A
 * missing uti falls back to an id built from the current time in milliseconds.
 */
fun MainActivity.positivePlusRefundCallback(
    activity: MainActivity,
    items: List<BasketItem>,
    totalNeg: Double
): (PositivePlusTransactionResult) -> Unit = { r ->
    val paymentsJson = PositivePlusPaymentsJson.build(r)
    val uti = r.uti ?: "positive-plus-refund-${System.currentTimeMillis()}"
    val totalDisc = items.sumOf { it.discountAmount }
    activity.completePayment(
        items,
        "card",
        paymentsJson,
        0.0,
        uti,
        onSaleComplete = PositivePlusRefundSaleCallback(
            activity,
            items,
            totalNeg,
            totalDisc,
            paymentsJson
        )
    )
}
