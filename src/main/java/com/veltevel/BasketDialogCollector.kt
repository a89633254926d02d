/*
 * Redraws the basket dialog on each emitted state, unpacking items, split mode and selected split
 * indices before passing them to the shared refresh routine.
 */
package com.veltevel

import android.app.Dialog

import com.veltevel.databinding.DialogBasketBinding
import com.veltevel.ui.BasketDisplayItem

import kotlinx.coroutines.flow.FlowCollector

internal class BasketDialogCollector(
    private val dialog: Dialog,
    private val activity: MainActivity,
    private val binding: DialogBasketBinding
) : FlowCollector<Triple<List<BasketDisplayItem>, Boolean, Set<Int>>> {

    override suspend fun emit(value: Triple<List<BasketDisplayItem>, Boolean, Set<Int>>) {
        val (items, splitMode, splitSelected) = value
        // Emissions that arrive after the dialog is dismissed are dropped.
        if (!dialog.isShowing) return
        MainActivity.refreshBasketContent(activity, dialog, binding, items, splitMode, splitSelected)
    }
}
