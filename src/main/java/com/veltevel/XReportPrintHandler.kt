/*
 * Reports the X report print result as a toast on the UI thread. Success shows a short
 * confirmation toast. Failure shows a long toast whose text includes the message, with "?" used
 * when the message is null.
 */
package com.veltevel

import android.widget.Toast

import com.veltevel.data.log.TillToast

internal class XReportPrintHandler(
    private val activity: MainActivity,
) : (Boolean, String?) -> Unit {

    override fun invoke(success: Boolean, message: String?) {
        activity.runOnUiThread {
            if (success) {
                TillToast.show(
                    activity,
                    activity.getString(R.string.manager_x_report_done),
                    Toast.LENGTH_SHORT,
                )
            } else {
                TillToast.show(
                    activity,
                    activity.getString(R.string.manager_x_report_failed, message ?: "?"),
                    Toast.LENGTH_LONG,
                )
            }
        }
    }
}
