/*
 * Renders each emitted balance state onto the main activity: the function bar's table labels, the
 * running-balance text and the Cash and Card buttons. In open-item mode with an empty basket it
 * shows only the parsed open amount. Otherwise it shows the item count and a total made of the
 * table base plus the pending lines.
 */
package com.veltevel

import kotlinx.coroutines.flow.FlowCollector

internal class BalanceStateCollector(private val activity: MainActivity) : FlowCollector<BalanceState> {
    override suspend fun emit(state: BalanceState) {
        val displayItems = state.displayItems
        val openAmount = state.openAmount
        val productCount = state.productCount
        val table = state.table
        val tableTotal = state.tableTotal
        val isOpenItemMode = productCount == 0
        // This counts quantities, not lines, so two lines with quantities 3 and 1 show as 4 items.
        val total = displayItems.sumOf { it.item.quantity }
        val orderActive = displayItems.filter { it.isPending }
        val orderSubtotal = orderActive.sumOf { it.item.lineTotal }
        // Only non-pending lines feed the table base, and the pending subtotal is added on top in
        // displayTotal.
        val sendableSubtotal = displayItems.filter { !it.isPending }.sumOf { it.item.lineTotal }
        val tableFlag = if (table == null) "" else "${table.second} · "
        activity.functionBarBinder.refreshTablesLabels(activity.effectiveFunctionMap(), activity.tillConfigStore.effectiveOrientation == "portrait")

        if (isOpenItemMode && displayItems.isEmpty()) {
            // A blank or unparsable open amount shows as zero.
            val openTotal = openAmount.toDoubleOrNull() ?: 0.0
            activity.binding.runningBalance.text = "$tableFlag${activity.fmt(openTotal)}"
            activity.btnCash?.text = "Cash"; activity.btnCard?.text = "Card"
            activity.btnCash?.isEnabled = true; activity.btnCard?.isEnabled = true; return
        }

        // Table base for the sent lines plus the pending lines
        val displayTotal = activity.resolveTableShownBase(table, tableTotal, sendableSubtotal) + orderSubtotal
        activity.binding.runningBalance.text = "$tableFlag$total items · ${activity.fmt(displayTotal)}"

        activity.btnCash?.text = "Cash"
        activity.btnCard?.text = "Card"
        activity.btnCash?.isEnabled = true; activity.btnCard?.isEnabled = true
    }
}
