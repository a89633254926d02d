/*
 * When loading the table fails, undoes table split mode, closes the portrait basket dialog and
 * tells the user.
 */
package com.veltevel

import android.widget.Toast
import com.veltevel.data.log.TillToast

internal class TableSplitLoadFailedAction(
    private val activity: MainActivity,
) {
    fun run() {
        activity.viewModel.exitTableSplitItemMode()
        activity.dismissPortraitBasketDialog()
        TillToast.show(activity, "Could not load table — try again", Toast.LENGTH_SHORT)
    }
}
