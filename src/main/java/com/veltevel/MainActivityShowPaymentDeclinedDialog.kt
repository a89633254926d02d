/*
 * Saves the given basket snapshot through the view model's cancelled-payment audit.
 */
package com.veltevel

import com.veltevel.ui.BasketItem

internal suspend fun MainActivity.saveDeclinedPaymentAudit(snap: List<BasketItem>) {
    viewModel.saveCancelledPaymentAudit(snap)
}
