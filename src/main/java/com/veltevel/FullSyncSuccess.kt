/*
 * Applies a completed full sync to the tables screen: it ends the busy state, clears the sync-all
 * highlight, shows or hides the empty message, loads the items into the list and reports how many
 * arrived.
 */
package com.veltevel

import android.view.View
import android.widget.Toast
import com.veltevel.data.log.TillToast
import com.veltevel.data.repositories.TableServiceRepository

internal fun showFullSyncSuccess(activity: TablesActivity, items: List<TableServiceRepository.StoredSaleItem>) {
    val b = activity.binding
    b.tablesProgress.visibility = View.GONE
    b.btnSyncAll.isEnabled = true
    activity.setSyncAllButtonHighlight(false)
    if (items.isEmpty()) {
        b.tablesEmpty.visibility = View.VISIBLE
        b.tablesEmpty.text = "No open tables"
    } else {
        b.tablesEmpty.visibility = View.GONE
    }
    // If no adapter is set, the list is not updated, but the button refresh and the toast still
    // run.
    activity.tableAdapter?.setItems(items)
    activity.updateTableActionButtons()
    TillToast.show(activity, "Synced ${items.size} tables", Toast.LENGTH_SHORT)
}
