/*
 * Saves the current basket to a table. When the basket is empty it first commits any open numpad
 * amount, then reports the outcome on the UI thread.
 */
package com.veltevel

import android.widget.Toast
import com.veltevel.data.log.TillToast

internal suspend fun MainActivity.saveChargeToTable() {
    val count = viewModel.productCount.value
    // The open amount is read only for an empty basket; 0.0 skips the commit below.
    val amountPence = if (count == 0) viewModel.getOpenAmountAsDouble() else 0.0
    val committedFromAmount = amountPence > 0.0 && viewModel.commitNumpadAmountToTablePending()
    val success = viewModel.addBasketToTable()
    // The dialog, toasts and numpad reset must run on the UI thread.
    runOnUiThread {
        if (success) {
            if (committedFromAmount) {
                TillToast.show(this, "Saved Charge ${fmt(amountPence)} to table", Toast.LENGTH_SHORT)
            }
            showTableSavedDialog()
            clearNumpadIfOpenAmountMode()
        } else {
            TillToast.show(
                this,
                "Failed to save to table — check connection and try again",
                Toast.LENGTH_SHORT
            )
        }
    }
}
