/*
 * Handles the result of a menu sync on the UI thread. It always toasts the message, and it
 * reapplies the config-driven layout only when the sync succeeded.
 */
package com.veltevel

import com.veltevel.data.log.TillToast

class SyncMenuResultAction(
    private val activity: MainActivity
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        activity.runOnUiThread {
            TillToast.show(activity, message, android.widget.Toast.LENGTH_SHORT)
            // On success it applies orientation, then the function bar, then the gateway idle
            // screen, in that order.
            if (success) activity.applyOrientationFromConfig()
            if (success) activity.applyFunctionBarFromConfig()
            if (success) activity.applyGatewayIdleScreen()
        }
    }
}
