/*
 * Takes the current payment items, dismisses the given dialog, then opens the payment dialog with
 * those items and the amount due computed from them.
 */
package com.veltevel

import android.app.Dialog

internal class MainActivityShowPaymentDialog10(
    private val activity: MainActivity,
    private val dialog: Dialog
) : () -> Unit {
    override fun invoke() {
        val snap = activity.viewModel.itemsForPayment
        dialog.dismiss()
        activity.showPaymentDialog(activity.amountDueForPayment(snap), snap)
    }
}
