/*
 * Collects the open-amount display string and writes it into the numpad readout, formatted by fmt.
 */
package com.veltevel

import com.veltevel.databinding.ViewNumpadBinding

/**
 * Syncs the amount-input numpad readout with view-model amount display.
 */
internal class NumpadDisplayCollector(
    private val activity: MainActivity,
    private val numpadBinding: ViewNumpadBinding,
) {
    suspend fun run() {
        activity.viewModel.openAmountDisplay.collect { str ->
            val value = str.toDoubleOrNull() ?: 0.0
            numpadBinding.numpadDisplay.text = activity.fmt(value)
        }
    }
}
