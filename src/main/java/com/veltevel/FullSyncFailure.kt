/*
 * Ends the full-sync busy state on the tables screen and shows the exception's message in a toast.
 */
package com.veltevel

import android.view.View
import android.widget.Toast
import com.veltevel.data.log.TillToast

internal fun showFullSyncFailure(activity: TablesActivity, e: Exception) {
    val b = activity.binding
    b.tablesProgress.visibility = View.GONE
    // Re-enabled so that a sync can be started again.
    b.btnSyncAll.isEnabled = true
    TillToast.show(activity, "Sync failed: ${e.message}", Toast.LENGTH_SHORT)
}
