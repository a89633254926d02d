/*
 * Deletes a held sale through the view model and reports the outcome with a toast, reloading only
 * after a successful delete.
 */
package com.veltevel.ui

import android.app.Activity
import android.widget.Toast
import com.veltevel.R
import com.veltevel.data.log.TillToast

private suspend fun ProductListViewModel.discardHeldSale(
    id: String,
    activity: Activity,
    reload: () -> Unit,
) {
    // An Error with a blank or missing message falls back to the generic failure text, shown long;
    // any other result shows it short.
    when (val result = deleteHeldSale(id)) {
        HeldSaleOpResult.Deleted -> {
            TillToast.show(activity, R.string.hold_sale_discarded, Toast.LENGTH_SHORT)
            reload()
        }
        is HeldSaleOpResult.Error ->
            TillToast.show(
                activity,
                result.message?.takeIf { it.isNotBlank() }
                    ?: activity.getString(R.string.hold_sale_delete_failed),
                Toast.LENGTH_LONG,
            )
        else ->
            TillToast.show(activity, R.string.hold_sale_delete_failed, Toast.LENGTH_SHORT)
    }
}
