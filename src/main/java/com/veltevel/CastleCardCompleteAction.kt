/*
 * Finishes a Castle Pay card payment by recording the basket as a "card" payment with the approved
 * payments JSON, no tip, and the POS id as transaction id.
 */
package com.veltevel

import com.veltevel.ui.BasketItem

/** Completes the Castle Pay card payment with the approved payments JSON. */
class CastleCardCompleteAction(
    private val activity: MainActivity,
    private val items: List<BasketItem>,
    private val cardPaymentsJson: String,
    private val posId: String,
    private val total: Double,
    private val discountTotal: Double,
) : () -> Unit {
    override fun invoke() {
        // The completion callback is built from the same items, total, discount and payments JSON,
        // so the receipt and stored raw event come from the data this payment was completed with.
        activity.completePayment(
            items,
            "card",
            cardPaymentsJson,
            tipAmount = 0.0,
            txnId = posId,
            onSaleComplete = CastleCardSaleCallback(activity, items, total, discountTotal, cardPaymentsJson),
        )
    }
}
