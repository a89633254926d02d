/*
 * Handles the table picker's result by action: it merges the basket into a table, merges the
 * current table into another, or otherwise opens the chosen table. Each branch awaits a suspending
 * view model call, then switches to the UI thread to show a toast or handle the load result.
 */
package com.veltevel

import android.widget.Toast
import androidx.activity.result.ActivityResult

import com.veltevel.data.log.TillToast

/** Runs the table picker's result action for the chosen table. */
internal suspend fun MainActivity.runTableLauncherAction(
    action: String?,
    ssuuid: String,
    name: String,
    total: Double?,
    result: ActivityResult,
) {
    // A null or unrecognised action falls through to opening the table.
    when (action) {
        "merge_basket" -> {
            val merged = viewModel.mergeBasketIntoTable(ssuuid, name, total)
            runOnUiThread {
                if (merged) TillToast.show(this, getString(R.string.table_merge_ok, name), Toast.LENGTH_SHORT)
                else TillToast.show(this, R.string.table_merge_failed, Toast.LENGTH_LONG)
            }
        }
        "merge_table" -> {
            val merged = viewModel.mergeCurrentTableInto(ssuuid, name)
            runOnUiThread {
                if (merged) TillToast.show(this, getString(R.string.table_merge_ok, name), Toast.LENGTH_SHORT)
                else TillToast.show(
                    this,
                    if (!viewModel.hasMergeableTableItems()) R.string.table_merge_nothing
                    else R.string.table_merge_failed,
                    Toast.LENGTH_LONG,
                )
            }
        }
        else -> {
            // A missing result intent or extra counts as not a new table.
            val newTable = result.data?.getBooleanExtra("new_table", false) ?: false
            val loaded = viewModel.selectTableAndOpen(ssuuid, name, total, newTable)
            runOnUiThread { handleTableJournalLoadResult(loaded) }
        }
    }
}
