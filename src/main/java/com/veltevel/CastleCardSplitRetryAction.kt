/*
 * Reruns the Castle Pay card payment for a split leg, passing the amount, items, sale UUID,
 * earlier payments and both callbacks unchanged.
 */
package com.veltevel

import com.veltevel.ui.BasketItem
import com.veltevel.ui.PartPayment

class CastleCardSplitRetryAction(
    private val activity: MainActivity,
    private val amount: Double,
    private val items: List<BasketItem>,
    private val saleUuid: String,
    private val existingPayments: List<PartPayment>,
    private val onCardAdded: (List<PartPayment>) -> Unit,
    private val onCancel: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Each retry passes the same saleUuid and existingPayments, so repeated attempts all
        // target the same sale and earlier legs.
        activity.processCastleCardPaymentForSplit(
            amount,
            items,
            saleUuid,
            existingPayments,
            onCardAdded,
            onCancel,
        )
    }
}
