/*
 * Invoking it reruns the card refund on the activity with the same refund amount and items.
 */
package com.veltevel

import com.veltevel.ui.BasketItem

/** Retry a card refund. */
class CardRefundRetryAction(
    private val activity: MainActivity,
    private val refundDue: Double,
    private val items: List<BasketItem>,
) : () -> Unit {
    override fun invoke() {
        activity.processCardRefund(refundDue, items)
    }
}
