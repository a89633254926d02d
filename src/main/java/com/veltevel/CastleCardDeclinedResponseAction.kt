package com.veltevel

import com.veltevel.data.castlepay.CastlePayPaymentsJson
import com.veltevel.ui.BasketItem
import org.json.JSONObject

/** Declined Castle Pay response: shows its user message with a retry action. */
class CastleCardDeclinedResponseAction(
    private val activity: MainActivity,
    private val resp: JSONObject,
    private val total: Double,
    private val items: List<BasketItem>,
) : () -> Unit {
    override fun invoke() {
        // Dialog text comes from the Castle Pay response through
        // CastlePayPaymentsJson.userMessage; retry restarts the whole payment.
        activity.showPaymentDeclinedDialog(
            CastlePayPaymentsJson.userMessage(resp),
            CastleCardPaymentRetryAfterDeclineAction(activity, total, items),
        )
    }
}
