/*
 * A retry action for a card leg of a split payment that calls processCardPaymentForSplit again
 * with the captured values.
 */
package com.veltevel

import com.veltevel.ui.BasketItem
import com.veltevel.ui.PartPayment

internal class SecondCardSplitPaymentRetry(
    private val activity: MainActivity,
    private val amount: Double,
    private val items: List<BasketItem>,
    private val saleUuid: String,
    private val existingPayments: List<PartPayment>,
    private val onCardAdded: (List<PartPayment>) -> Unit,
    private val onCancel: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        // The earlier part payments, the sale uuid and both callbacks are passed on unchanged, so
        // the retried leg joins the same split sale.
        activity.processCardPaymentForSplit(
            amount = amount,
            items = items,
            saleUuid = saleUuid,
            existingPayments = existingPayments,
            onCardAdded = onCardAdded,
            onCancel = onCancel,
        )
    }
}
