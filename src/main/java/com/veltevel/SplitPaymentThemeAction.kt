/*
 * When invoked, shows the given dialog with the payment theme, posted to the activity's UI thread.
 */
package com.veltevel

import android.app.Dialog
import com.veltevel.ui.showWithPaymentTheme

class SplitPaymentThemeAction(
    private val activity: MainActivity,
    private val dialog: Dialog
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            dialog.showWithPaymentTheme()
        }
    }
}
