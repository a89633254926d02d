/*
 * Rebuilds the basket dialog by dismissing it and reopening it with current items.
 */
package com.veltevel

import android.app.Dialog

internal fun MainActivity.reopenBasketDialog(dialog: Dialog) {
    dialog.dismiss()
    showBasketDialog(viewModel.basketDisplayItems.value)
}
