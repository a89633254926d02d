/*
 * Shows the recall button only for an open table outside split mode, and then also forces the
 * table action buttons visible.
 */
package com.veltevel

import android.view.View
import androidx.core.view.isVisible
import com.veltevel.databinding.ViewBasketEmbeddedBinding
import kotlinx.coroutines.flow.combine

internal suspend fun MainActivity.recallLoop(basketBinding: ViewBasketEmbeddedBinding) {
    combine(
        viewModel.currentTable,
        viewModel.tableSplitItemMode
    ) { table, splitMode -> table to splitMode }
        .collect { (table, splitMode) ->
        val hasOpenTable = table != null
        basketBinding.btnRecall.isVisible = hasOpenTable && !splitMode
        // This never hides tableActionButtons, because hiding is left to basketJournalLoop.
        if (hasOpenTable && !splitMode) {
            basketBinding.tableActionButtons.visibility = View.VISIBLE
        }
    }
}
