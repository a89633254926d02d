package com.veltevel.print

import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.ConfiguratorSelection
import com.veltevel.data.entities.displayLabel
import com.veltevel.ui.BasketItem

/**
 * Kitchen ticket lines in receipt order: an item's sorting name is set as its section header only when it differs
 * from the previous item's; open amounts and products without a named sorting fall under "Other".
 *
 * **Configurator nesting:** a **main** product step starts a nested line and the following **sub / side** steps are
 * listed under it. **Message** steps, and sub steps before any main, stay on the item's own line.
 */
internal suspend fun buildKitchenLinesBody(
    items: List<BasketItem>,
    db: AppDatabase
): List<KitchenTicketPrinter.KitchenLine> {
    if (items.isEmpty()) return emptyList()
    val sortedItems = SortingPrintOrder.sortBasketItemsForReceipt(db, items)
    val sortings = db.sortingDao().getAll().associateBy { it.id }
    // Open amounts have no product row, so they are left out of the lookup, and the query is
    // skipped when nothing remains.
    val productIds = sortedItems.map { it.productId }.filterNot { it.startsWith("open-amount") }.distinct()
    val productsById = if (productIds.isEmpty()) emptyMap() else db.productDao().getByIds(productIds).associateBy { it.id }

    fun kitchenLevel(step: ConfiguratorSelection): Int = when {
        step.isMainProduct -> 0
        step.stepName == "Message" -> 1
        else -> 2
    }

    val out = ArrayList<KitchenTicketPrinter.KitchenLine>()
    var prevSec: String? = null
    for (item in sortedItems) {
        val secName = if (item.productId.startsWith("open-amount")) {
            "Other"
        } else {
            val product = productsById[item.productId]
            // A missing product, a null sorting id, an unknown sorting or a blank name all fall
            // back to "Other".
            product?.sortingId?.let { sortings[it] }?.name?.takeIf { it.isNotBlank() } ?: "Other"
        }
        // prevSec starts null and secName is never null, so the first item always carries a
        // header.
        val sec = if (secName != prevSec) {
            prevSec = secName
            secName
        } else null

        val messages = mutableListOf<String>()
        val modifierLines = mutableListOf<KitchenTicketPrinter.KitchenLine>()
        var pendingMainTitle: String? = null
        var pendingSubs = mutableListOf<String>()

        fun flushPendingMain() {
            val title = pendingMainTitle ?: return
            modifierLines.add(
                KitchenTicketPrinter.KitchenLine(
                    productName = title,
                    variation = "",
                    quantity = item.quantity,
                    condimentLines = pendingSubs.toList(),
                    indentLevel = 1
                )
            )
            pendingMainTitle = null
            pendingSubs = mutableListOf()
        }

        // Example: steps [sub A, main B, sub C, message D, main E] give the item line messages [A,
        // D], then nested B with [C] and nested E with none.
        for (step in item.configuratorSelections) {
            when (kitchenLevel(step)) {
                0 -> {
                    flushPendingMain()
                    pendingMainTitle = step.displayLabel()
                }
                1 -> messages.add(step.displayLabel())
                2 -> {
                    if (pendingMainTitle != null) {
                        pendingSubs.add(step.displayLabel())
                    } else {
                        messages.add(step.displayLabel())
                    }
                }
            }
        }
        // Emits the last main step, which no later main step would flush.
        flushPendingMain()

        out.add(
            KitchenTicketPrinter.KitchenLine(
                productName = item.productName,
                variation = item.variationDesc,
                quantity = item.quantity,
                sectionHeader = sec,
                condimentLines = messages
            )
        )
        // Nested main lines follow their item's own line.
        out.addAll(modifierLines)
    }
    return out
}
