/*
 * Asks the activity's view model to save an audit entry for the given basket items.
 */
package com.veltevel

class SplitPaymentCancelAudit(
    private val activity: MainActivity,
    private val items: List<com.veltevel.ui.BasketItem>
) {
    suspend fun saveAudit() {
        activity.viewModel.saveCancelledPaymentAudit(items)
    }
}
