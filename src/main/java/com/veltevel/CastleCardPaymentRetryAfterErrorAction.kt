/*
 * Restarts the card payment for the same total and items; the error-response action passes it as
 * its retry.
 */
package com.veltevel

import com.veltevel.ui.BasketItem

class CastleCardPaymentRetryAfterErrorAction(
    private val activity: MainActivity,
    private val total: Double,
    private val items: List<BasketItem>,
) : () -> Unit {
    override fun invoke() {
        activity.processCardPayment(total, items)
    }
}
