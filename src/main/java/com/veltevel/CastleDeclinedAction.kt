package com.veltevel

import com.veltevel.data.castlepay.CastlePayPaymentsJson
import com.veltevel.ui.BasketItem
import com.veltevel.ui.PartPayment
import org.json.JSONObject

/**
 * Holds everything needed to restart the same split card payment from the declined dialog.
 */
internal class CastleDeclinedAction(private val activity: MainActivity, private val resp: JSONObject, private val onCancel: () -> Unit, private val amount: Double, private val items: List<BasketItem>, private val saleUuid: String, private val existingPayments: List<PartPayment>, private val onCardAdded: (List<PartPayment>) -> Unit) : () -> Unit {
    override fun invoke() {
        // The dialog text comes from the response; retry uses the same amount, sale UUID and
        // existing payments.
        activity.showPaymentDeclinedDialog(
            CastlePayPaymentsJson.userMessage(resp),
            { activity.processCastleCardPaymentForSplit(amount, items, saleUuid, existingPayments, onCardAdded, onCancel) },
            onCancel
        )
    }
}
