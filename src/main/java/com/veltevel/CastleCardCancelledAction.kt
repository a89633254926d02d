package com.veltevel

/** Shows the payment cancelled dialog. */
class CastleCardCancelledAction(
    private val activity: MainActivity,
) : () -> Unit {
    /**
     * Same as CastleCardCancelAction: dialog only, with no follow-up callback.
     */
    override fun invoke() {
        activity.showPaymentCancelledDialog()
    }
}
