/*
 * Result callback for a manager-triggered Z report that shows a success or failure toast.
 */
package com.veltevel

import android.widget.Toast

internal class ManagerZReportResultCallback(private val activity: MainActivity) :
    (Boolean, String?) -> Unit {

    override fun invoke(
        success: Boolean,
        error: String?,
    ) {
        // The toast is posted through runOnUiThread, so this callback can be invoked from any
        // thread.
        activity.runOnUiThread {
            if (success) {
                com.veltevel.data.log.TillToast.show(activity,
                    activity.getString(R.string.manager_z_report_done),
                    Toast.LENGTH_SHORT,
                )
            } else {
                // Failure uses the long duration and substitutes "?" when no error text is
                // supplied.
                com.veltevel.data.log.TillToast.show(activity,
                    activity.getString(R.string.manager_z_report_failed, error ?: "?"),
                    Toast.LENGTH_LONG,
                )
            }
        }
    }
}
