/*
 * Shows a long toast with the exception's message, or "Castle Pay error" when the message is null;
 * it offers no retry.
 */
package com.veltevel

import android.widget.Toast
import com.veltevel.data.log.TillToast

/** Castle Pay exception flow. */
class CastleCardErrorToastAction(
    private val activity: MainActivity,
    private val e: java.lang.Exception,
) : () -> Unit {
    override fun invoke() {
        TillToast.show(activity, e.message ?: "Castle Pay error", Toast.LENGTH_LONG)
    }
}
