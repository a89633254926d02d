/*
 * Restarts the card payment on the activity for the stored total and items; the socket error
 * action uses it as its retry.
 */
package com.veltevel

import com.veltevel.ui.BasketItem

/** Retry a Castle Pay card payment. */
class CastleCardPaymentRetryAction(
    private val activity: MainActivity,
    private val total: Double,
    private val items: List<BasketItem>,
) : () -> Unit {
    override fun invoke() {
        activity.processCardPayment(total, items)
    }
}
