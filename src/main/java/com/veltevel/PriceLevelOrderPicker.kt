/*
 * Shows a dialog for setting or clearing the current order's price level override, sends the
 * chosen row to the view model and confirms it with a toast.
 */
package com.veltevel

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.veltevel.data.log.TillToast
import com.veltevel.data.sync.PriceLevelRef
import com.veltevel.data.sync.ProductLocationResolver

internal fun MainActivity.showPriceLevelOrderPicker(levels: List<PriceLevelRef>) {
    // With no synced levels there is nothing to pick, so no dialog opens.
    if (levels.isEmpty()) {
        TillToast.show(this, getString(R.string.manager_price_level_none_synced), Toast.LENGTH_LONG)
        return
    }
    val tillDefaultName = ProductLocationResolver.resolveTillDefaultPriceLevel(tillConfigStore)
    val items = buildList {
        // Row 0 is always the till default, named when one resolves from the till config.
        add(
            if (!tillDefaultName.isNullOrBlank()) {
                getString(R.string.dialog_price_level_option_till_default_named, tillDefaultName)
            } else {
                getString(R.string.dialog_price_level_option_till_default)
            }
        )
        addAll(levels.map { it.name })
    }
    AlertDialog.Builder(this)
        .setTitle(R.string.dialog_price_level_title)
        .setItems(items.toTypedArray()) { _, which ->
            if (which == 0) {
                // Row 0 clears the override by passing null for both id and name.
                viewModel.setOrderPriceLevelOverride(null, null)
                TillToast.show(this, getString(R.string.manager_price_level_cleared_order), Toast.LENGTH_SHORT)
            } else {
                // Rows after the first are offset by one, so row 2 maps to levels[1].
                val pl = levels[which - 1]
                // An empty id is sent as null while the name is still kept.
                val idOrNull = pl.id.takeIf { it.isNotEmpty() }
                viewModel.setOrderPriceLevelOverride(idOrNull, pl.name)
                TillToast.show(this, getString(R.string.manager_price_level_set_order, pl.name), Toast.LENGTH_SHORT)
            }
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}
