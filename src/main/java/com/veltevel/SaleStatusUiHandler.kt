/*
 * Pushes each WebLink sale status update into the payment processing dialog, setting its phase and
 * terminal prompt. It posts through runOnUiThread so that the dialog binding is only changed on
 * the main thread.
 */
package com.veltevel

import com.veltevel.data.weblink.WebLinkCheckoutController
import com.veltevel.databinding.DialogPaymentProcessingBinding
import com.veltevel.ui.PaymentProcessingDialogUi

internal class SaleStatusUiHandler(
    private val activity: MainActivity,
    private val procBinding: DialogPaymentProcessingBinding,
) : (WebLinkCheckoutController.UiStatus) -> Unit {

    override fun invoke(status: WebLinkCheckoutController.UiStatus) {
        activity.runOnUiThread {
            PaymentProcessingDialogUi.update(procBinding, status.phase, status.terminalPrompt)
        }
    }
}
