package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillIdStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private val tillIdStore = TillIdStore(application)
    private val tokenStore = SyncTokenStore(application)

    private val _productCount = MutableStateFlow(0)
    private val _basketItems = MutableStateFlow<List<BasketItem>>(emptyList())
    
    // Table selection (null = not selected)
    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)

    // Server-side items for the current table's pending tab
    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())

    // New table items not yet sent to the server
    private val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())

    /**
     * Walk-in: if the basket is empty and there are no products, adds one open-amount line;
     * returns false when none could be created.
     * Table: true only when there are items to pay; no open-amount line is added to the table.
     */
    fun ensureOpenAmountInBasketForSale(): Boolean {
        if (_currentTable.value != null) {
            return getItemsForPayment().isNotEmpty()
        }
        if (_basketItems.value.isNotEmpty()) return true
        // When products exist, an empty basket is not auto-filled, so the user must pick items.
        if (_productCount.value != 0) return false
        val item = createOpenAmountBasketItem() ?: return false
        _basketItems.value = listOf(item)
        return true
    }

    fun requireItemsForPayment(): List<BasketItem>? {
        // This returns null only when no open-amount line could be added and there is still
        // nothing to pay.
        if (!ensureOpenAmountInBasketForSale() && getItemsForPayment().isEmpty()) return null
        return getItemsForPayment()
    }

    fun requireItemsToDiscount(): List<BasketItem>? {
        if (_currentTable.value != null) {
            // For a table, this returns null instead of adding an open-amount line.
            return itemsToDiscount.ifEmpty { null }
        }
        if (!ensureOpenAmountInBasketForSale()) return null
        return itemsToDiscount
    }

    /** Lines a discount applies to: server and pending items of the table, or the walk-in basket. */
    val itemsToDiscount: List<BasketItem>
        get() = if (_currentTable.value != null) _serverTableItems.value + _pendingItems.value
        else _basketItems.value

    // Clears the pending items of the current table tab, without touching server items.
    fun clearPendingItems(recordCancellationIfNonEmpty: Boolean = true) {
        if (_currentTable.value == null) return
        val lines = _pendingItems.value
        if (lines.isNotEmpty()) {
            ComponentLogger.log(
                getApplication(), ComponentLogger.Component.TransactionLog,
                "TABLE_CLEAR_PENDING items=${lines.size} total=${lines.sumOf { it.lineTotal }}"
            )
            if (recordCancellationIfNonEmpty) {
                // The lines are copied before launching, because the pending list is cleared just
                // below.
                val snapshot = lines.toList()
                viewModelScope.launch {
                    saveCancelledPaymentAudit(snapshot)
                }
            }
        }
        // The snapshot is reset so a later removal cannot audit these lines a second time.
        resetPendingTabAbandonSnapshot()
        _pendingItems.value = emptyList()
    }

    fun hasPendingTableItems(): Boolean = _pendingItems.value.isNotEmpty()

    private var walkInBasketAbandonSnapshot: List<BasketItem>? = null
    private var pendingTabAbandonSnapshot: List<BasketItem>? = null
    private var tableTabDiscountPercent: Double? = null

    private fun resetWalkInBasketAbandonSnapshot() {
        walkInBasketAbandonSnapshot = null
    }

    private fun resetPendingTabAbandonSnapshot() {
        pendingTabAbandonSnapshot = null
    }

    private fun noteWalkInBasketRemovalStarting(before: List<BasketItem>) {
        // Only the first removal is recorded, so the audit holds the full basket as it was before
        // removals began.
        if (before.isNotEmpty() && walkInBasketAbandonSnapshot == null) {
            walkInBasketAbandonSnapshot = before.toList()
        }
    }

    private fun notePendingTabRemovalStarting(before: List<BasketItem>) {
        if (before.isNotEmpty() && pendingTabAbandonSnapshot == null) {
            pendingTabAbandonSnapshot = before.toList()
        }
    }

    private fun onWalkInBasketBecameEmpty() {
        val snap = walkInBasketAbandonSnapshot
        // The snapshot is reset before the audit launches, so a repeated empty event logs nothing
        // twice.
        resetWalkInBasketAbandonSnapshot()
        if (!snap.isNullOrEmpty()) {
            viewModelScope.launch { saveCancelledPaymentAudit(snap) }
        }
    }

    private fun onPendingTabBecameEmpty() {
        val snap = pendingTabAbandonSnapshot
        resetPendingTabAbandonSnapshot()
        if (!snap.isNullOrEmpty()) {
            viewModelScope.launch { saveCancelledPaymentAudit(snap) }
        }
    }

    private fun applyStoredTablePercentToPendingIfNeeded() {
        val pct = tableTabDiscountPercent ?: return
        if (_currentTable.value == null) return
        // Out-of-range stored percents are clamped, so a line is never discounted below zero.
        val rate = pct.coerceIn(0.0, 100.0) / 100.0
        _pendingItems.value = _pendingItems.value.map { item ->
            val line = item.unitPrice * item.quantity
            // kotlin.math.round rounds ties to even, so a 5.00 line at 12.5% gives 62.5 cents and
            // rounds to 0.62.
            val disc = (line * rate * 100.0).let { kotlin.math.round(it) / 100.0 }.coerceAtMost(line)
            item.copy(discountAmount = disc)
        }
    }

    /**
     * Returns true when discount was applied.
     * @param isPercentage  true  → discountValue is 0–100, proportional across all lines
     *                     false → discountValue is an absolute amount spread proportionally
     */
    fun applyDiscountToBasket(discountValue: Double, isPercentage: Boolean): Boolean {
        val areaPair = _currentTable.value
        val tableCtx = areaPair != null
        val serverN = if (tableCtx) _serverTableItems.value.size else 0
        val source = if (tableCtx) (_serverTableItems.value + _pendingItems.value) else _basketItems.value
        if (source.isEmpty() || discountValue <= 0.0) return false

        val linePrices = source.map { it.unitPrice * it.quantity }
        val totalPrice = linePrices.sum()
        // This guard also keeps the proportional split below from dividing by zero.
        if (totalPrice <= 0.0) return false

        val newItems: List<BasketItem> = if (isPercentage) {
            val rate = discountValue.coerceIn(0.0, 100.0) / 100.0
            source.mapIndexed { idx, item ->
                val line = linePrices[idx]
                val disc = (line * rate * 100.0).let { kotlin.math.round(it) / 100.0 }.coerceAtMost(line)
                item.copy(discountAmount = disc)
            }
        } else {
            // The discount is capped at the basket total, so lines are never discounted past their
            // price.
            val targetDiscount = discountValue.coerceAtMost(totalPrice)
            val shares = source.mapIndexed { idx, _ ->
                (Math.floor((linePrices[idx] / totalPrice) * targetDiscount * 100.0) / 100.0)
            }
            // Flooring each share leaves up to a cent per line. For lines 10.00 and 20.00 with a
            // discount of 10, the shares are 3.33 and 6.66, so the remainder is 0.01 and the first
            // line gets 3.34.
            var remainder = ((targetDiscount - shares.sum()) * 100.0).let { kotlin.math.round(it) / 100.0 }.coerceAtLeast(0.0)
            source.mapIndexed { idx, item ->
                val line = linePrices[idx]
                var disc = shares[idx]
                // Leftover cents go whole onto the first line whose price can hold them. If no
                // line can, they are dropped.
                if (remainder > 0.0 && line >= remainder) {
                    disc += remainder
                    remainder = 0.0
                }
                item.copy(discountAmount = disc.coerceAtMost(line))
            }
        }

        if (tableCtx) {
            // Splitting by serverN relies on the source list putting server items before pending
            // ones.
            _serverTableItems.value = newItems.take(serverN)
            _pendingItems.value = newItems.drop(serverN)
            // Only a percentage is kept for the tab, so later pending lines can be re-priced at
            // it. An absolute amount clears it, so no stale rate is applied.
            tableTabDiscountPercent = if (isPercentage) discountValue.coerceIn(0.0, 100.0) else null
        } else {
            _basketItems.value = newItems
            tableTabDiscountPercent = null
        }
        val ctx = if (tableCtx) "table" else "sale"
        ComponentLogger.log(
            getApplication(), ComponentLogger.Component.TransactionLog,
            "DISCOUNT $ctx value=$discountValue isPercent=$isPercentage " +
                "totalDiscount=${newItems.sumOf { it.discountAmount }} lines=${newItems.size} serverLines=$serverN pendingTabPct=$tableTabDiscountPercent"
        )
        if (tableCtx) {
            // The table id and percent are captured before launching, because the current table
            // may change while the request is in flight.
            val ssuuid = areaPair!!.first
            val storedPct = tableTabDiscountPercent
            viewModelScope.launch(Dispatchers.IO) {
                patchStoredSaleDiscountPercentage(ssuuid, storedPct)
            }
        }
        return true
    }

    private suspend fun patchStoredSaleDiscountPercentage(ssuuid: String, percent: Double?) {
        // The patch is skipped without error when the base URL, token or till id is missing.
        val baseUrl = tokenStore.baseUrl ?: return
        val token = tokenStore.getTokenOrDefault(baseUrl) ?: return
        val tillId = tillIdStore.tillId ?: return
        // A null percent is sent as 0, which clears the stored percentage on the server.
        val pct = (percent ?: 0.0).coerceIn(0.0, 100.0)
        val client: HazeSyncApiClient = hazeSyncClient(HazeSyncConfig(baseUrl, token, tillId))
        client.updateStoredSale(
            ssuuid,
            JSONObject().put("discount_percentage", pct),
        )
    }

}
