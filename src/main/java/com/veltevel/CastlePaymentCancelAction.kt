package com.veltevel

/**
 * Plain function object that shows the cancelled dialog and passes onCancel through.
 */
internal class CastlePaymentCancelAction(private val activity: MainActivity, private val onCancel: () -> Unit) : () -> Unit {
    override fun invoke() {
        activity.showPaymentCancelledDialog(onCancel)
    }
}
