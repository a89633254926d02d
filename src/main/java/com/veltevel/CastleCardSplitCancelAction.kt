/*
 * Shows the cancelled dialog, passing onCancel along for the split flow.
 */
package com.veltevel

class CastleCardSplitCancelAction(
    private val activity: MainActivity,
    private val onCancel: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        activity.showPaymentCancelledDialog(onCancel)
    }
}
