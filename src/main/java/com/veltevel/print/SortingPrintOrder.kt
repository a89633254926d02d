/*
 * Works out the print order of basket lines, and adds optional section headers. receiptSortKeyList
 * loads all sorting groups and sortings, plus the products referenced by the lines, and builds one
 * key per line. The sort functions then order line indices by those keys. The header variant
 * re-sorts the lines and labels each block where its section key changes. Each public entry point
 * runs its database work on Dispatchers.IO.
 */
package com.veltevel.print

import com.veltevel.data.db.AppDatabase
import com.veltevel.ui.BasketItem
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Orders basket lines for printing: by sorting group order, then sorting order, then product name.
 * Lines without a sorting (and open-amount lines) come last, ordered by name.
 */
object SortingPrintOrder {

    /**
     * Compared field by field, so groupOrder dominates. productName is only a tie-breaker, and
     * callers always pass it lowercased, which makes name ordering case-insensitive.
     */
    internal data class ReceiptSortKey(
        val groupOrder: Int,
        val sortingOrder: Int,
        val productName: String,
    ) : Comparable<ReceiptSortKey> {
        override fun compareTo(other: ReceiptSortKey): Int {
            // Group order first, then sorting order, then product name.
            var c = groupOrder.compareTo(other.groupOrder)
            if (c != 0) return c
            c = sortingOrder.compareTo(other.sortingOrder)
            if (c != 0) return c
            return productName.compareTo(other.productName)
        }
    }

    suspend fun sortBasketItemsForReceipt(db: AppDatabase, items: List<BasketItem>): List<BasketItem> =
        withContext(Dispatchers.IO) {
            val keys = receiptSortKeyList(db, items)
            // Indices are sorted rather than the items themselves, so keys[it] stays aligned with
            // each line's position. sortedBy is stable, so identical keys keep basket order.
            items.indices.sortedBy { keys[it] }.map { items[it] }
        }

    suspend fun sortBasketItemIndices(db: AppDatabase, items: List<BasketItem>): List<Int> =
        withContext(Dispatchers.IO) {
            val keys = receiptSortKeyList(db, items)
            // Returns positions in the input list. For example, [2, 0, 1] means the third line
            // prints first.
            items.indices.sortedBy { keys[it] }
        }

    /**
     * Same order as [sortBasketItemsForReceipt], plus a section title (group name or sorting name)
     * on the first line of each block.
     */
    suspend fun basketItemsWithReceiptGroupHeaders(
        db: AppDatabase,
        items: List<BasketItem>,
    ): List<Pair<BasketItem, String?>> = withContext(Dispatchers.IO) {
        if (items.isEmpty()) return@withContext emptyList()
        // This re-sort calls receiptSortKeyList again, so the group, sorting and product tables
        // are read twice per call.
        val sorted = sortBasketItemsForReceipt(db, items)
        val groups = db.sortingGroupDao().getAll().associateBy { it.id }
        val sortingsById = db.sortingDao().getAll().associateBy { it.id }
        val pids = sorted.map { it.productId }.filterNot { it.startsWith("open-amount") }.distinct()
        // getByIds is skipped when only open-amount lines remain.
        val products = if (pids.isEmpty()) emptyMap() else db.productDao().getByIds(pids).associateBy { it.id }
        var prevHeaderKey: String? = null
        return@withContext sorted.map { line ->
            val p = products[line.productId]
            val sorting = p?.sortingId?.let { sortingsById[it] }
            val key: String
            val label: String
            // Open-amount lines, unknown products and products without a sorting all share the key
            // "_other_sec_". Their sort keys also put them at the end, so they form one trailing
            // "Other" block.
            when {
                line.productId.startsWith("open-amount") -> {
                    key = "_other_sec_"
                    label = "Other"
                }
                sorting == null -> {
                    key = "_other_sec_"
                    label = "Other"
                }
                sorting.sortingGroupId != null -> {
                    key = "g:${sorting.sortingGroupId}"
                    label = groups[sorting.sortingGroupId]?.name ?: "Other"
                }
                else -> {
                    key = "s:${sorting.id}"
                    label = sorting.name
                }
            }
            // A header appears only where the key differs from the previous line. For example,
            // keys g:1, g:1, s:5 yield label, null, label.
            val header = if (key != prevHeaderKey) {
                prevHeaderKey = key
                label
            } else {
                null
            }
            line to header
        }
    }

    internal suspend fun receiptSortKeyList(db: AppDatabase, items: List<BasketItem>): List<ReceiptSortKey> {
        val groups = db.sortingGroupDao().getAll().associateBy { it.id }
        val sortings = db.sortingDao().getAll().associateBy { it.id }
        val pids = items.map { it.productId }.filterNot { it.startsWith("open-amount") }.distinct()
        val products = if (pids.isEmpty()) emptyMap() else db.productDao().getByIds(pids).associateBy { it.id }
        return items.map { item ->
            if (item.productId.startsWith("open-amount")) {
                // Both orders at Int.MAX_VALUE push open-amount lines after every sorted line,
                // leaving them ordered by name.
                ReceiptSortKey(Int.MAX_VALUE, Int.MAX_VALUE, item.productName.lowercase(Locale.UK))
            } else {
                val p = products[item.productId]
                    ?: return@map ReceiptSortKey(Int.MAX_VALUE, Int.MAX_VALUE, item.productName.lowercase(Locale.UK))
                val s = p.sortingId?.let { sortings[it] }
                if (s == null) {
                    ReceiptSortKey(Int.MAX_VALUE, Int.MAX_VALUE, item.productName.lowercase(Locale.UK))
                } else {
                    // A sorting with no group, or whose group is missing, gets group order
                    // Int.MAX_VALUE but keeps its own sortOrder. With sortOrder 3 it therefore
                    // sorts after every grouped line but before the "Other" lines.
                    val groupOrder = s.sortingGroupId?.let { groups[it]?.sortOrder } ?: Int.MAX_VALUE
                    ReceiptSortKey(groupOrder, s.sortOrder, item.productName.lowercase(Locale.UK))
                }
            }
        }
    }

    /**
     * Only switches to Dispatchers.IO; the kitchen lines come from buildKitchenLinesBody.
     */
    suspend fun buildKitchenLines(db: AppDatabase, items: List<BasketItem>): List<KitchenTicketPrinter.KitchenLine> =
        withContext(Dispatchers.IO) { buildKitchenLinesBody(items, db) }
}
