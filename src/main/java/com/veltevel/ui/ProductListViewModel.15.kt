package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.veltevel.compliance.tables.TableBillPrinter
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TableActionTrace
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.repositories.ProductRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ProductRepository(application)

    private val tillConfigStore = TillConfigStore(application)
    val _basketItems = MutableStateFlow<List<BasketItem>>(emptyList())

    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())

    val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())

    /** Void lines staged for the current table tab. */
    private val _pendingTabVoids = MutableStateFlow<List<BasketItem>>(emptyList())

    private val _tableJournalReady = MutableStateFlow(true)

    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)
    private val _currentTableTotal = MutableStateFlow<Double?>(null)
    private var pendingHoistedFromBasket: Boolean = false
    private var tableJournalLoadedSsuuid: String? = null
    private var tableTabDiscountPercent: Double? = null

    /**
     * Pending lines the server journal does not already hold. Configured lines are matched one to
     * one against server lines; other lines are kept only while the server falls short of them.
     */
    private fun pendingNotAlreadyOnServerJournal(
        server: List<BasketItem>,
        pending: List<BasketItem>
    ): List<BasketItem> {
        // With no server lines or no pending lines there is nothing to match, so the pending list
        // is returned as it stands.
        if (server.isEmpty() || pending.isEmpty()) return pending
        // This is a working copy: each matched configured line removes its server line, so one
        // server line can absorb only one configured pending line.
        val remainingServer = server.toMutableList()
        return pending.filterNot { line ->
            if (line.configuratorSelections.isNotEmpty()) {
                val idx = remainingServer.indexOfFirst { pendingLineExactlyMatches(line, it) }
                if (idx >= 0) {
                    remainingServer.removeAt(idx)
                    return@filterNot true
                }
                false
            } else {
                // Plain lines are measured against what remains after configured matches, and a
                // line is kept only while its shortfall is above zero.
                pendingLineShortfall(remainingServer, line) <= 0
            }
        }
    }

    /**
     * The items to show and charge against. On a table tab this is what's already on the tab
     * (`_serverTableItems`) plus the pending lines not yet on the server journal. On a normal
     * (non-table) sale it's just the basket.
     */
    val itemsForPayment: List<BasketItem>
        get() = if (_currentTable.value != null) {
            val server = _serverTableItems.value
            // For example, 2 server lines and 3 pending lines, 1 of which is already on the
            // journal, give 4 lines to show and charge.
            server + pendingNotAlreadyOnServerJournal(server, _pendingItems.value)
        } else {
            _basketItems.value
        }

    /**
     * Items to enqueue when settling a [storedSaleId]. Anything other than the current table uses
     * [itemsForPayment]. For the current table, pending lines not yet on the server journal are
     * settled; when settling the table tab itself ([paymentMethod] `none`), pending adds are netted
     * against pending voids instead.
     */
    fun getItemsForStoredSaleUpload(
        storedSaleId: String?,
        paymentMethod: String,
        transactionType: String = "sale"
    ): List<BasketItem> {
        // A blank id, or an id other than the current table's, falls back to the normal payment
        // items.
        if (storedSaleId.isNullOrBlank() || storedSaleId != _currentTable.value?.first) {
            return itemsForPayment
        }
        val server = _serverTableItems.value
        // Settling the tab itself nets the pending adds against the server lines instead of
        // filtering them.
        if (paymentMethod == "none") {
            return netPendingTabAddLines(server, _pendingItems.value)
        }
        return itemsForStoredSaleSettlement(
            pendingNotAlreadyOnServerJournal(server, _pendingItems.value),
            storedSaleId,
            paymentMethod,
            transactionType
        )
    }

    /**
     * Makes the given table the current one and resets its table state. [afterCreate] marks a
     * table opened right after being created and selects which open trace is recorded.
     */
    fun setCurrentTable(ssuuid: String, name: String, total: Double? = null, afterCreate: Boolean = false) {
        if (afterCreate) {
            TableActionTrace.traceOpenAfterCreate(getApplication(), name, ssuuid)
        } else {
            TableActionTrace.traceOpenTable(getApplication(), name, ssuuid)
        }
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "TABLE_SELECT table=$name ssuuid=$ssuuid total=${total ?: 0}"
        )
        tableTabDiscountPercent = null
        // The journal counts as not ready and not loaded until the new table's items are fetched.
        _tableJournalReady.value = false
        _currentTable.value = ssuuid to name
        _currentTableTotal.value = total
        // Carry any basket lines over as pending adds for the selected table.
        if (_basketItems.value.isNotEmpty()) {
            // Pending is filled before the basket is cleared so the lines move across, and the
            // flag records that they came from the basket.
            _pendingItems.value = _basketItems.value
            _basketItems.value = emptyList()
            pendingHoistedFromBasket = true
        } else {
            _pendingItems.value = emptyList()
            pendingHoistedFromBasket = false
            // The attached member is cleared only when there is no basket to carry over.
            clearAttachedMemberWithoutReprice()
        }
        _pendingTabVoids.value = emptyList()
        _serverTableItems.value = emptyList()
        tableJournalLoadedSsuuid = null
    }

    /**
     * Clear the current-table context and all table-tab state, returning to a normal sale.
     */
    fun clearCurrentTable() {
        // Name and id are read before the table context is cleared below.
        val tableName = _currentTable.value?.second
        val ssuuid = _currentTable.value?.first
        if (tableName != null) {
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.TransactionLog,
                "TABLE_CLEAR table=$tableName"
            )
        }
        exitTableSplitItemMode()
        pendingHoistedFromBasket = false
        tableTabDiscountPercent = null
        _currentTable.value = null
        _currentTableTotal.value = null
        _serverTableItems.value = emptyList()
        _pendingItems.value = emptyList()
        _pendingTabVoids.value = emptyList()
        // Outside a table tab there is no journal to wait for, so it counts as ready.
        _tableJournalReady.value = true
        tableJournalLoadedSsuuid = null
        // Table closed: drop any table price-level override.
        setOrderPriceLevelOverride(null, null)
        // The member attached for the table ends with the table tab.
        clearAttachedMemberWithoutReprice()
    }

    /**
     * Open a table: set the current-table context, log the open, read the cached line count
     * and queue the server-side open in the background instead of waiting for it.
     */
    suspend fun selectTableAndOpen(
        ssuuid: String,
        name: String,
        total: Double? = null,
        afterCreate: Boolean = false
    ): TableJournalLoadResult = withContext(Dispatchers.IO) {
        setCurrentTable(ssuuid, name, total, afterCreate)
        TableBillPrinter.logTableOpen(getApplication(), ssuuid, name)
        // The cached line count is only looked up when a venue is configured.
        val venueId = tillConfigStore.getVenueId()?.trim().orEmpty()
        // A blank or missing venue skips the lookup, and the result then reports a count of 0.
        val cachedLineNetQty = if (venueId.isEmpty()) null else tableRepo.getCachedItemQtyCount(venueId, ssuuid)
        // The server-side open is queued and not awaited, so the result reports ok before it
        // finishes.
        enqueueBackgroundTableSync("open_table") { openTableSync(this@ProductListViewModel, ssuuid) }
        TableJournalLoadResult(
            ok = true,
            cachedLineNetQty = cachedLineNetQty ?: 0
        )
    }

    /** Sets the current table and loads its journal items into the basket. */
    suspend fun selectTableAndLoad(
        ssuuid: String,
        name: String,
        total: Double? = null,
        afterCreate: Boolean = false
    ): TableJournalLoadResult = withContext(Dispatchers.IO) {
        setCurrentTable(ssuuid, name, total, afterCreate)
        loadTableItemsIntoBasket(ssuuid)
    }
}
