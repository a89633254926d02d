/*
 * Opens the payment dialog with the current payment items and their computed amount due, leaving
 * every other dialog open.
 */
package com.veltevel

internal class MainActivityShowPaymentDialog11(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        val snap = activity.viewModel.itemsForPayment
        activity.showPaymentDialog(activity.amountDueForPayment(snap), snap)
    }
}
