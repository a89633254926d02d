/*
 * Callback for a menu sync result that only shows the message as a short toast on the UI thread.
 * The success flag is ignored.
 */
package com.veltevel

import com.veltevel.data.log.TillToast

class SyncMenuToastAction(
    private val activity: MainActivity
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        activity.runOnUiThread {
            TillToast.show(activity, message, android.widget.Toast.LENGTH_SHORT)
        }
    }
}
