/*
 * Calls the activity's card refund again with the stored amount and items, exactly as the other
 * card refund retry action does.
 */
package com.veltevel

import com.veltevel.ui.BasketItem

/** Retry a card refund. */
class CardRefundRetryOnDeclineAction(
    private val activity: MainActivity,
    private val refundDue: Double,
    private val items: List<BasketItem>,
) : () -> Unit {
    override fun invoke() {
        activity.processCardRefund(refundDue, items)
    }
}
