/*
 * Saves the open order to the selected table and goes on only if the save succeeds; on failure it
 * shows a short toast and prints nothing.
 */
package com.veltevel

import android.widget.Toast
import com.veltevel.data.log.TillToast

/** Saves the open order to the selected till table, then prints the journal bill. */
internal class LandscapeSaveTableAction(
    private val activity: MainActivity,
) {
    suspend fun run() {
        if (!activity.saveOpenTableBeforeBill()) {
            activity.runOnUiThread {
                TillToast.show(
                    activity,
                    "Failed to save to table \u2014 check connection and try again",
                    Toast.LENGTH_SHORT,
                )
            }
            return
        }

        activity.runOnUiThread {
            activity.clearNumpadIfOpenAmountMode()
            // Portrait labels are used only when the effective orientation is exactly "portrait";
            // any other value passes false.
            activity.functionBarBinder.refreshTablesLabels(
                activity.effectiveFunctionMap(),
                activity.tillConfigStore.effectiveOrientation == "portrait",
            )
            activity.printJournalBill()
        }
    }
}
