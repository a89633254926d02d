package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.api.TransactionLineFields
import com.veltevel.data.api.TransactionLinePayload
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.readConfiguratorSelections
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.repositories.ProductRepository
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getInstance(application)
    private val repository = ProductRepository(application)

    private val _currentTable = MutableStateFlow<Pair<String, String>?>(Pair("Bar", ""))

    // ─── Discount ───────────────────────────────────────────────────────────
    private var tableTabDiscountPercent: Double? = null

    /**
     * After lines are moved off the tab [ssuuid], strip them from its pending unpaid adds;
     * an add left with no lines is deleted.
     */
    private suspend fun pruneTransferredItemsFromPendingSourceTabAdds(ssuuid: String, moved: List<BasketItem>) {
        if (moved.isEmpty()) return
        val txDao = db.transactionDao()
        val pending = txDao.getPendingUpload()
        val pendingMatch = pending.filter {
            // Only unpaid adds to this tab are touched; the small positive threshold leaves out
            // removal rows and zero-value saves.
            it.storedSaleId == ssuuid && it.paymentMethod == "none" && it.total > 0.001
        }
        for (tx in pendingMatch) {
            // A row whose lines are not valid JSON is left unchanged rather than failing the whole
            // prune.
            val arr = try { JSONArray(tx.itemsJson) } catch (e: Exception) { continue }
            val basket = mutableListOf<BasketItem>()
            for (i in 0 until arr.length()) {
                parseLineItem(arr.optJSONObject(i))?.let { basket.add(it) }
            }
            if (basket.isEmpty()) continue
            // Absolute values, so negative lines count toward the original size even though the
            // remaining lines below keep only positive quantities.
            val originalQty = basket.sumOf { kotlin.math.abs(it.quantity) }

            subtractMovedLinesFromBasket(basket, moved)
            val remaining = basket.filter { it.quantity > 0 }
            val remainingQty = remaining.sumOf { it.quantity }
            // If subtracting removed nothing, the row is not rewritten.
            if (remainingQty >= originalQty) continue

            if (remaining.isEmpty()) {
                txDao.deletePendingById(tx.id)
                continue
            }
            val (net, tax, gross) = TaxInclusive.basketNetTaxGross(remaining)
            val remainingJson = JSONArray().apply {
                remaining.forEach { put(basketItemToLineJson(it)) }
            }
            // Totals are recomputed from the surviving lines rather than scaled from the old
            // totals. The copy keeps the row's id and other fields.
            txDao.insert(
                tx.copy(
                    subtotal = net,
                    tax = tax,
                    total = gross,
                    itemsJson = remainingJson.toString(),
                ),
            )
        }
    }

    /** Full match key for same-tab cancellation (add row vs remove row). */
    private fun tabLineMatchKey(item: BasketItem): String {
        val cfg = item.configuratorSelections.joinToString("|") { tabLineMatchKeyCfg(it) }
        // NUL separators keep adjacent fields from running together into the same key. The unit
        // price is compared exactly here, unlike the 0.02 tolerance for plain lines.
        return TransactionLineFields.plainLineKey(item) + "\u0000" + item.unitPrice + "\u0000" + cfg
    }

    private fun plainTabLineKey(item: BasketItem): String = TransactionLineFields.plainLineKey(item)

    private fun plainLinesMatch(a: BasketItem, b: BasketItem): Boolean =
        a.configuratorSelections.isEmpty() && b.configuratorSelections.isEmpty() &&
            plainTabLineKey(a) == plainTabLineKey(b) &&
            kotlin.math.abs(a.unitPrice - b.unitPrice) < 0.02

    private fun findPlainLineIndex(basket: List<BasketItem>, line: BasketItem): Int {
        // Lines with configurator selections never match by plain key; they need the full key.
        if (line.configuratorSelections.isNotEmpty()) return -1
        return basket.indexOfFirst { plainLinesMatch(it, line) }
    }

    private fun applyTabAddAdjustment(basket: MutableList<BasketItem>, line: BasketItem) {
        if (line.quantity > 0) {
            // Each configured add stays its own row, even if an identical one exists.
            if (line.configuratorSelections.isNotEmpty()) {
                basket.add(line)
                return
            }
            val idx = findPlainLineIndex(basket, line)
            if (idx >= 0) {
                val item = basket[idx]
                basket[idx] = item.copy(
                    quantity = item.quantity + line.quantity,
                    discountAmount = item.discountAmount + line.discountAmount,
                )
            } else {
                basket.add(line)
            }
            return
        }

        // A non-positive quantity is a removal. Whole matching rows are consumed first, then the
        // last one is reduced.
        var removeQty = -line.quantity
        if (line.configuratorSelections.isNotEmpty()) {
            val key = tabLineMatchKey(line)
            val it = basket.listIterator()
            while (it.hasNext() && removeQty > 0) {
                val item = it.next()
                if (tabLineMatchKey(item) != key) continue
                when {
                    // A partial removal scales the discount by the quantity kept. With qty 3,
                    // discount 1.50, removing 1 gives qty 2 and discount round(1.50 × 2/3) = 1.00.
                    item.quantity <= removeQty -> {
                        removeQty -= item.quantity
                        it.remove()
                    }
                    else -> {
                        val newQty = item.quantity - removeQty
                        val ratio = newQty.toDouble() / item.quantity.toDouble()
                        val discount = kotlin.math.round(item.discountAmount * ratio * 100.0) / 100.0
                        it.set(item.copy(quantity = newQty, discountAmount = discount))
                        removeQty = 0
                    }
                }
            }
            return
        }

        val it = basket.listIterator()
        while (it.hasNext() && removeQty > 0) {
            val item = it.next()
            if (!plainLinesMatch(item, line)) continue
            when {
                item.quantity <= removeQty -> {
                    removeQty -= item.quantity
                    it.remove()
                }
                else -> {
                    val newQty = item.quantity - removeQty
                    val ratio = newQty.toDouble() / item.quantity.toDouble()
                    val discount = kotlin.math.round(item.discountAmount * ratio * 100.0) / 100.0
                    it.set(item.copy(quantity = newQty, discountAmount = discount))
                    removeQty = 0
                }
            }
        }
    }

    private fun applyPercentageDiscountToBasketLines(items: List<BasketItem>, percent: Double): List<BasketItem> {
        // This replaces each line's existing discount rather than adding to it. With unit 2.50,
        // qty 3 at 10%: round(7.50 × 0.10) = 0.75. It is capped at the line gross.
        val rate = percent.coerceIn(0.0, 100.0) / 100.0
        return items.map { item ->
            val lineGross = item.unitPrice * item.quantity
            val discount = kotlin.math.round(lineGross * rate * 100.0) / 100.0
            item.copy(discountAmount = discount.coerceAtMost(lineGross))
        }
    }

    /**
     * Reapplies the current tab's percentage discount to the lines of a paid settlement
     * of that stored sale.
     */
    private fun itemsForStoredSaleSettlement(
        items: List<BasketItem>,
        storedSaleId: String?,
        paymentMethod: String?,
        transactionType: String?,
    ): List<BasketItem> {
        if (transactionType != "sale" || storedSaleId.isNullOrBlank()) return items
        // An unpaid save keeps the lines as they are.
        if (paymentMethod == "none") return items
        // The stored percentage belongs to the open table, so other stored sales are left as they
        // are.
        if (storedSaleId != _currentTable.value?.first) return items
        val percent = tableTabDiscountPercent ?: return items
        if (percent <= 0.0) return items
        return applyPercentageDiscountToBasketLines(items, percent)
    }

    /** Classifies a queued row as sale or return from its lines and [total]. */
    private fun inferSyncTransactionType(
        items: List<BasketItem>,
        explicitType: String,
        total: Double,
        storedSaleId: String? = null,
        paymentMethod: String? = null,
    ): String {
        // An unpaid save to a stored sale is always a sale.
        if (explicitType == "sale" && !storedSaleId.isNullOrBlank() && paymentMethod == "none") return "sale"
        if (explicitType != "sale") return explicitType
        // One negative line makes the whole row a return, whatever the total. The -0.001 margin
        // absorbs rounding.
        if (items.any { it.quantity < 0 || it.lineTotal < -0.001 }) return "return"
        return if (total < -0.001) "return" else "sale"
    }

    private fun parseLineItem(obj: JSONObject?): BasketItem? {
        if (obj == null) return null
        // Accepts both snake_case and camelCase keys. A line without a product id is dropped.
        val productId = obj.optString("product_id", "").trim()
            .ifBlank { obj.optString("productId", "").trim() }
            .takeIf { it.isNotBlank() } ?: return null
        val productName = obj.optString("product_name", "").trim()
            .ifBlank { obj.optString("productName", "").trim() }
            .ifBlank { "Item" }
        // A missing quantity defaults to 1, while an explicit 0 drops the line.
        val quantity = obj.optInt("quantity", 1)
        if (quantity == 0) return null
        val unitPrice = obj.optDouble("unit_price", 0.0)
        val taxRate = obj.optDouble("tax_rate", 0.0)
        val discountAmount = obj.optDouble("discount_amount", 0.0)
        val variationId = TransactionLineFields.variationLabel(obj)
        val selections = readConfiguratorSelections(obj)
        val lineVariantId = TransactionLineFields.variantId(obj)
        return BasketItem(
            productId = productId,
            productName = productName,
            variationId = variationId,
            unitPrice = unitPrice,
            taxRate = taxRate,
            quantity = quantity,
            discountAmount = discountAmount,
            configuratorSelections = selections,
            variantId = lineVariantId,
            variationName = obj.optString("variation_name", "").trim().ifEmpty { variationId }.takeIf { it.isNotEmpty() },
            productGroupId = obj.optString("product_group_id", "").trim().takeIf { it.isNotEmpty() },
        )
    }

    private suspend fun basketItemToLineJson(item: BasketItem): JSONObject =
        TransactionLinePayload.fromBasketItem(item, repository, locationResolutionContext())

    private fun logConfiguratorLinesPersisted(clientTxnId: String, reference: String, items: List<BasketItem>) {
        val configured = items.filter { it.configuratorSelections.isNotEmpty() }
        // Nothing is logged for baskets without configured lines.
        if (configured.isEmpty()) return
        ComponentLogger.logVerbose(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "PAYMENT_CONFIGURATORS_PERSISTED clientTxnId=$clientTxnId reference=$reference configuredLineCount=${configured.size}",
        )
    }

}
