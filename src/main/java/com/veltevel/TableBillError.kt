/*
 * Ends the table-bill loading state after a failure, re-enables print and open, and shows the
 * error in a long toast.
 */
package com.veltevel

import android.view.View
import android.widget.Toast
import com.veltevel.data.log.TillToast

internal fun showTableBillError(activity: TablesActivity, e: Exception) {
    val b = activity.binding
    b.tablesLoadingOverlay?.visibility = View.GONE
    b.btnTablePrint?.isEnabled = true
    b.btnTableOpen?.isEnabled = true
    TillToast.show(activity, "Error: ${e.message}", Toast.LENGTH_LONG)
}
