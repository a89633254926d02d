/*
 * Pushes each WebLink refund status update into the payment processing dialog, copying its phase
 * and terminal prompt. It posts through runOnUiThread so that the dialog binding is only touched
 * on the main thread.
 */
package com.veltevel

import com.veltevel.data.weblink.WebLinkCheckoutController
import com.veltevel.databinding.DialogPaymentProcessingBinding
import com.veltevel.ui.PaymentProcessingDialogUi

internal class RefundStatusUiHandler(
    private val activity: MainActivity,
    private val procBinding: DialogPaymentProcessingBinding,
) : (WebLinkCheckoutController.UiStatus) -> Unit {

    override fun invoke(status: WebLinkCheckoutController.UiStatus) {
        activity.runOnUiThread {
            PaymentProcessingDialogUi.update(procBinding, status.phase, status.terminalPrompt)
        }
    }
}
