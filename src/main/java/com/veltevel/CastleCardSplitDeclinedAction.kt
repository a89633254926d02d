/*
 * In the split payment flow, it shows the unreachable-socket message for host and port with two
 * choices. One is a retry that reruns the Castle Pay split card payment with every captured value;
 * the other is onCancel.
 */
package com.veltevel

import com.veltevel.ui.BasketItem
import com.veltevel.ui.PartPayment

class CastleCardSplitDeclinedAction(
    private val activity: MainActivity,
    private val host: String,
    private val port: Int?,
    private val onCancel: () -> Unit,
    private val amount: Double,
    private val items: List<BasketItem>,
    private val saleUuid: String,
    private val existingPayments: List<PartPayment>,
    private val onCardAdded: (List<PartPayment>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // onCancel is given both to the retry and to the dialog itself, so cancelling behaves the
        // same before and after any number of retries.
        activity.showPaymentDeclinedDialog(
            activity.castlePaySocketUnreachableMessage(host, port),
            CastleCardSplitRetryAction(activity, amount, items, saleUuid, existingPayments, onCardAdded, onCancel),
            onCancel,
        )
    }
}
