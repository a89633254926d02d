/*
 * Runs either a WebLink refund or a WebLink sale for the given amount and reference, chosen by
 * isRefund, and suspends until the controller returns its outcome.
 */
package com.veltevel

import com.veltevel.data.weblink.WebLinkCheckoutController
import com.veltevel.databinding.DialogPaymentProcessingBinding

internal suspend fun runWebLinkOutcome(
    isRefund: Boolean,
    activity: MainActivity,
    amount: Double,
    reference: String,
    procBinding: DialogPaymentProcessingBinding,
): WebLinkCheckoutController.Outcome = if (isRefund) {
    // Both branches pass the same arguments. Only the controller entry point and the status
    // handler class differ, and both handlers drive the same processing dialog binding.
    WebLinkCheckoutController.runRefund(
        activity.applicationContext,
        activity.tillConfigStore,
        amount,
        reference,
        RefundStatusUiHandler(activity, procBinding),
    )
} else {
    WebLinkCheckoutController.runSale(
        activity.applicationContext,
        activity.tillConfigStore,
        amount,
        reference,
        SaleStatusUiHandler(activity, procBinding),
    )
}
