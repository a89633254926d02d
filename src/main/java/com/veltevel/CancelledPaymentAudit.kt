package com.veltevel

import com.veltevel.ui.BasketItem

/**
 * After a declined card payment, saves an audit record of the basket snapshot.
 */
internal suspend fun auditCancelledPayment(activity: MainActivity, snap: List<BasketItem>) {
    // Runs in the caller's coroutine and does not touch the UI thread.
    activity.viewModel.saveCancelledPaymentAudit(snap)
}
