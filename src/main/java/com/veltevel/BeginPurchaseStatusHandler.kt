/*
 * Shows each incoming status string, with the fixed amount label, in the activity's checkout
 * status display on the UI thread.
 */
package com.veltevel

internal class BeginPurchaseStatusHandler(
    private val activity: MainActivity,
    private val amountLabel: String,
) : (String) -> Unit {

    override fun invoke(status: String) {
        activity.runOnUiThread {
            activity.updateNearpayCheckoutPaymentStatus(amountLabel, status)
        }
    }
}
