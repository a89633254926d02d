/*
 * Callback for a merchant-copy bitmap print that shows a short toast on success, or a long toast
 * with the error text otherwise.
 */
package com.veltevel

import android.widget.Toast

import com.veltevel.data.log.TillToast

internal class NearPayMerchantBitmapPrintCallback(
    private val activity: MainActivity,
) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, err: String?) {
        // Toasts are always posted to the UI thread, whichever thread invokes the callback.
        activity.runOnUiThread {
            if (ok) {
                TillToast.show(activity, "Merchant copy sent to printer", Toast.LENGTH_SHORT)
            } else {
                TillToast.show(activity, "Print failed: ${err ?: "unknown"}", Toast.LENGTH_LONG)
            }
        }
    }
}
