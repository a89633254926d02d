/*
 * Redraws the embedded basket journal each time the basket lines, the split mode flag or the set
 * of split-selected indices changes, and suspends until the collecting coroutine is cancelled.
 * Each emission sets which action buttons are visible, computes the total due, checks the edit
 * selection and rebuilds every line view from scratch. The edit selection lives in the activity's
 * embeddedJournalSelectedIndex, which this loop can clear and which the line callbacks set.
 * Visibility of tableActionButtons is also written by recallLoop, so the two loops share that
 * view.
 */
package com.veltevel

import android.view.LayoutInflater
import android.view.View
import androidx.core.view.isVisible
import com.veltevel.databinding.ItemBasketDialogBinding
import com.veltevel.databinding.ViewBasketEmbeddedBinding
import kotlinx.coroutines.flow.combine

internal suspend fun MainActivity.basketJournalLoop(basketBinding: ViewBasketEmbeddedBinding) {
    // combine emits only after all three flows have emitted once. currentTable is read by value
    // below, not combined, so a table change alone does not redraw this list.
    combine(
        viewModel.basketDisplayItems,
        viewModel.tableSplitItemMode,
        viewModel.tableSplitSelectedIndices
    ) { items, splitMode, splitIndices -> Triple(items, splitMode, splitIndices) }
        .collect { (displayItems, splitMode, splitIndices) ->
        val items = displayItems.map { it.item }
        val currentTable = viewModel.currentTable.value
        val hasTable = currentTable != null
        val isEmpty = displayItems.isEmpty()

        // Split and transfer controls appear only when a table is open and split mode is on.
        basketBinding.journalSplitActions.isVisible = hasTable && splitMode
        basketBinding.btnJournalTransfer.isVisible = hasTable && splitMode

        // Without a table, print and cancel stay hidden and the other actions depend only on
        // whether the basket has lines.
        if (hasTable) {
            basketBinding.tableActionButtons.isVisible = !splitMode
            basketBinding.btnJournalPrint.isVisible = !splitMode
            basketBinding.btnJournalCancel.isVisible = !splitMode
            basketBinding.btnJournalClear.isVisible = !splitMode
        } else {
            basketBinding.tableActionButtons.isVisible = !isEmpty
            basketBinding.btnJournalPrint.isVisible = false
            basketBinding.btnJournalCancel.isVisible = false
            basketBinding.btnJournalClear.isVisible = !isEmpty
        }

        // Pending lines are added on top of the base, e.g. pending lines of 3.00 and 2.00 add 5.00
        // to whatever resolveTableShownBase returns from the table, its total and the received
        // subtotal.
        val pendingTotal = displayItems.filter { it.isPending }.sumOf { it.item.lineTotal }
        val journalReceivedSubtotal = displayItems.filter { !it.isPending }.sumOf { it.item.lineTotal }
        val totalDue = resolveTableShownBase(
            currentTable,
            viewModel.currentTableTotal.value,
            journalReceivedSubtotal
        ) + pendingTotal
        // Entering split mode clears the edit selection, so no line stays highlighted while lines
        // are being ticked.
        if (splitMode) {
            embeddedJournalSelectedIndex = null
        } else {
            // Drop the selection when it is out of range or the line can no longer be removed
            embeddedJournalSelectedIndex?.let { idx ->
                if (idx !in displayItems.indices || !viewModel.canRemoveBasketItemAt(idx)) {
                    embeddedJournalSelectedIndex = null
                }
            }
        }
        val journalEditIndex = if (!splitMode) embeddedJournalSelectedIndex else null

        basketBinding.journalOrderTitle.text =
            if (splitMode) getString(R.string.journal_split_select_lines) else "Order"
        // Counts units, not lines: lines of x2 and x3 show "5 items".
        basketBinding.basketItemCount.text = "${items.sumOf { it.quantity }} items"
        basketBinding.basketTotal.text = fmt(totalDue)

        // Every emission discards all line views, so the indices passed to the callbacks always
        // match this emission's displayItems.
        basketBinding.basketItemsContainer.removeAllViews()
        displayItems.forEachIndexed { index, displayItem ->
            val item = displayItem.item
            val itemBinding = ItemBasketDialogBinding.inflate(
                LayoutInflater.from(this), basketBinding.basketItemsContainer, false)
            itemBinding.itemName.text = if (item.variationDesc.isNotEmpty())
                "${item.productName} (${item.variationDesc})" else item.productName
            basketCondimentSubtitle(item)?.let {
                itemBinding.itemSubtitle.visibility = View.VISIBLE
                itemBinding.itemSubtitle.text = it
            } ?: run { itemBinding.itemSubtitle.visibility = View.GONE }
            itemBinding.itemQty.text = "x${item.quantity}"
            itemBinding.itemTotal.text = fmt(item.lineTotal)
            itemBinding.itemNewBadge.visibility = View.GONE
            // The select callback only writes embeddedJournalSelectedIndex, which this loop reads
            // back and checks on its next emission.
            bindJournalLineItem(
                itemBinding,
                displayItem,
                index,
                selectableForSplit = hasTable,
                showInlineActions = !splitMode,
                isSelected = journalEditIndex != null && index == journalEditIndex,
                onSelectForEdit = { selectedIndex -> embeddedJournalSelectedIndex = selectedIndex },
                splitModeActive = splitMode,
                splitChecked = index in splitIndices,
                onToggleSplit = { toggledIndex -> onTableSplitLineToggled(toggledIndex) }
            )
            basketBinding.basketItemsContainer.addView(itemBinding.root)
        }
        }
}
