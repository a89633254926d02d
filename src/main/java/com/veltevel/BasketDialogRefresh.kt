/*
 * Redraws the basket dialog from the view model's current values instead of a flow emission, using
 * the same routine the collector calls.
 */
package com.veltevel

import android.app.Dialog

import com.veltevel.databinding.DialogBasketBinding

private fun MainActivity.refreshBasketFromViewModel(dialog: Dialog, binding: DialogBasketBinding) {
    MainActivity.refreshBasketContent(
        this,
        dialog,
        binding,
        viewModel.basketDisplayItems.value,
        viewModel.tableSplitItemMode.value,
        viewModel.tableSplitSelectedIndices.value
    )
}
