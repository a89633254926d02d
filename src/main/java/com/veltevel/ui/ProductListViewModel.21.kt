package com.veltevel.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.castlepay.CastlePayServiceHelper
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.sync.HazeSyncService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null means no member discount is applied.
     */
    private var memberAppliedDiscountPercent: Double? = null

    val db = AppDatabase.getInstance(application)

    val tillConfigStore = TillConfigStore(application)

    private val tokenStore = SyncTokenStore(application)

    private val tillIdStore = TillIdStore(application)

    private val _returnModeNextSale = MutableStateFlow(false)

    val _basketItems = MutableStateFlow<List<BasketItem>>(emptyList())

    val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())

    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)

    private val _syncResult = MutableStateFlow<SyncResultWithUploads?>(null)

    private val _openAmountDisplay = MutableStateFlow("0")

    /** Clear all local data: transactions, products, groups, departments, sorting. */
    fun clearAllData() {
        // This launch returns at once, so the config reset, payment clearing and CastlePay start
        // below run before these deletes have finished.
        viewModelScope.launch(Dispatchers.IO) {
            db.transactionDao().deleteAll()
            db.sellingVariationDao().deleteAll()
            db.productDao().deleteAll()
            db.productGroupDao().deleteAll()
            db.departmentDao().deleteAll()
            db.departmentGroupDao().deleteAll()
            db.sortingDao().deleteAll()
            db.sortingGroupDao().deleteAll()
            db.pendingKitchenPrintDao().deleteAll()
        }
        tillConfigStore.updateFromApiResponse(true, true, null, false, null, null, null, null, null, null, null, null, false, "", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
        tillConfigStore.clearPaymentIntegration()
        setOrderPriceLevelOverride(null, null)
        CastlePayServiceHelper.startIfConfigured(getApplication(), tillConfigStore)
    }

    /**
     * Prepares an open amount basket item if an amount has been entered.
     * When a member discount is applied, the line gets that percentage.
     * Does not modify basket. Use addOpenAmountToBasket to add to basket.
     */
    fun createOpenAmountBasketItem(): BasketItem? {
        var rawAmount = getOpenAmountAsDouble()
        if (rawAmount <= 0.0) return null
        // Return mode gives a negative quantity only with no table open. Table lines are always
        // +1.
        val qty = if (_currentTable.value == null && _returnModeNextSale.value) -1 else 1
        val item = BasketItem("open-amount", "Open Amount", "", rawAmount, 0.0, qty)
        val pct = memberAppliedDiscountPercent
        // The discount helper works on lists, so the single line is wrapped and then taken back
        // out.
        return if (pct != null) applyPercentageDiscountToBasketLines(listOf(item), pct).first() else item
    }

    /**
     * Saved charge basket line from the numpad (does not use the open-amount product).
     * Always unit qty and no member discount on the line.
     */
    fun createSavedChargeBasketItem(): BasketItem? {
        val amt = getOpenAmountAsDouble()
        if (amt <= 0.0) return null
        // Quantity stays 1 even in return mode.
        return BasketItem("saved-charge", "Saved Charge", "", amt, 0.0, 1)
    }

    /**
     * Commits the current numpad amount as a Saved Charge line on the open table's pending items.
     * Append only. Requires an open table.
     */
    fun commitNumpadAmountToTablePending(): Boolean {
        if (_currentTable.value == null) return false
        val line = createSavedChargeBasketItem() ?: return false
        // Unlike addOpenAmountToBasket, an equal amount already present is not merged. It becomes
        // a new line.
        _pendingItems.value = _pendingItems.value + line
        reapplyMemberDiscountAfterBasketChange()
        _openAmountDisplay.value = "0"
        return true
    }

    /**
     * Add or increase the "Open Amount" item in the basket (or the table's pending items when a table is open).
     * If an item with the same id and price already exists, increases its quantity; otherwise adds a new line.
     * Returns true if basket was updated.
     */
    fun addOpenAmountToBasket(groupName: String, groupId: String? = null): Boolean {
        val rawAmount = getOpenAmountAsDouble()
        if (rawAmount <= 0.0) return false
        // The group id keeps equal amounts in different groups on separate lines.
        val itemId = if (groupId != null) "open-amount-$groupId" else "open-amount"
        val qty = if (_currentTable.value == null && _returnModeNextSale.value) -1 else 1
        val newItem = BasketItem(itemId, groupName, "", rawAmount, 0.0, qty)
        // This picks the target list and its setter so the merge logic below serves both the table
        // and the basket.
        val (basket, updateBasket) = if (_currentTable.value != null) {
            _pendingItems.value to { b: List<BasketItem> -> _pendingItems.value = b }
        } else {
            _basketItems.value to { b: List<BasketItem> -> _basketItems.value = b }
        }
        // Lines merge only on the same id and exactly equal price. Entering 2.50 twice gives one
        // line with quantity 2, while 2.50 then 3.00 gives two lines.
        val idx = basket.indexOfFirst { it.productId == itemId && it.unitPrice == rawAmount }
        val updated = if (idx >= 0) {
            val existing = basket[idx]
            basket.toMutableList().apply {
                this[idx] = existing.copy(quantity = existing.quantity + qty)
            }
        } else {
            basket + newItem
        }
        updateBasket(updated)
        if (_currentTable.value != null) dropPendingOverlappingServer()
        reapplyMemberDiscountAfterBasketChange()
        _openAmountDisplay.value = "0"
        return true
    }

    /** Sync products from the sync server (uses sync config), store them in the local database, then upload pending transactions. */
    fun syncProducts() {
        // A blank or missing stored URL falls back to the default server rather than stopping the
        // sync.
        val baseUrl = tokenStore.getBaseUrl()?.trim()?.takeIf { it.isNotBlank() } ?: "https://pos-sync.example"
        val token = tokenStore.getTokenOrDefault(baseUrl)
        val tillId = tillIdStore.getTillId()?.trim().orEmpty()
        // The token is checked before the till ID, so only one error is shown at a time. Both
        // checks return before any coroutine is launched.
        if (token.isNullOrBlank()) {
            _syncResult.value = SyncResultWithUploads(
                HazeSyncService.SyncResult(0, 0, 0, 0, 0, error = "Sync not configured. Set Sync URL and token in Manager → Sync.")
            )
            return
        }
        if (tillId.isBlank()) {
            _syncResult.value = SyncResultWithUploads(
                HazeSyncService.SyncResult(0, 0, 0, 0, 0, error = "Enter Till ID first (Manager → Till ID).")
            )
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Today's sync logs are removed first so they hold only this run's entries.
                ComponentLogger.deleteTodayLog(getApplication(), ComponentLogger.Component.ProductSync)
                ComponentLogger.deleteTodayLog(getApplication(), ComponentLogger.Component.ConfigSync)
                val config = HazeSyncConfig(baseUrl, token, tillId)
                val client = hazeSyncClient(config)
                val syncService = HazeSyncService(client, db, getApplication())
                val result = syncService.syncProducts()
                // Key maps are reloaded after the product sync and before uploading.
                reloadKeyMapsFromStore()
                // Uploads happen only if the product sync did not throw. On an exception nothing
                // is uploaded and no upload count is reported.
                val uploadedCount = uploadPendingTransactions()
                _syncResult.value = SyncResultWithUploads(result, uploadedCount)
            } catch (e: Exception) {
                Log.e("ProductListViewModel", "syncProducts failed", e)
                val msg = e.message ?: "Sync failed"
                val failedResult = HazeSyncService.SyncResult(
                    0, 0, 0, 0, 0,
                    error = if (msg.contains("SQLite", ignoreCase = true) || msg.contains("migration", ignoreCase = true) || msg.contains("no such table", ignoreCase = true)) {
                        "$msg Try Manager → Clear all data, then sync again."
                    } else {
                        msg
                    }
                )
                _syncResult.value = SyncResultWithUploads(failedResult)
            }
        }
    }

    /** Whether the till uses its assigned printer, as set in the till config. */
    fun shouldUseAssignedPrinter(): Boolean = tillConfigStore.shouldUseAssignedPrinter()

    fun getAssignedPrinterAddress(): String = tillConfigStore.getAssignedPrinterAddress()

    fun getAssignedPrinterPort(): Int = tillConfigStore.getAssignedPrinterPort()
}
