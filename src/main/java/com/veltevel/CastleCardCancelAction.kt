package com.veltevel

/** Castle Pay card cancel path: shows the payment cancelled dialog. */
class CastleCardCancelAction(
    private val activity: MainActivity,
) : () -> Unit {
    /**
     * Only shows the dialog; no cancel callback is passed.
     */
    override fun invoke() {
        activity.showPaymentCancelledDialog()
    }
}
