/*
 * A reusable retry action that restarts a full card payment on the activity with the same total
 * and basket.
 */
package com.veltevel

import com.veltevel.ui.BasketItem

internal class CardPaymentRetry(
    private val activity: MainActivity,
    private val total: Double,
    private val items: List<BasketItem>,
) : () -> Unit {

    override fun invoke() {
        activity.processCardPayment(total, items)
    }
}
