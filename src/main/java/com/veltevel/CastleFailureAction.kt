package com.veltevel

import com.veltevel.ui.BasketItem
import com.veltevel.ui.PartPayment

internal class CastleFailureAction(private val activity: MainActivity, private val e: Throwable, private val onCancel: () -> Unit, private val amount: Double, private val items: List<BasketItem>, private val saleUuid: String, private val existingPayments: List<PartPayment>, private val onCardAdded: (List<PartPayment>) -> Unit) : () -> Unit {
    override fun invoke() {
        // Falls back to a fixed message when the exception has none; retry restarts the identical
        // split card payment.
        activity.showPaymentDeclinedDialog(
            e.message ?: "Castle Pay failed",
            { activity.processCastleCardPaymentForSplit(amount, items, saleUuid, existingPayments, onCardAdded, onCancel) },
            onCancel
        )
    }
}
