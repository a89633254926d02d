package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltevel.data.api.HeldSaleApi
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TableActionTrace
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.repositories.ProductRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    /** Held sale recalled into the basket; cleared when it is finalized or deleted. */
    @Volatile
    private var recalledHeldSaleId: String? = null

    internal val repository = ProductRepository(application)
    internal val tillConfigStore = TillConfigStore(application)

    internal val _basketItems = MutableStateFlow<List<BasketItem>>(emptyList())

    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())
    internal val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())

    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)

    /** Running total of the open table's server and pending lines. */
    private val _currentTableTotal = MutableStateFlow<Double?>(null)

    /** Combined list: server items followed by pending items. */
    val basketDisplayItems: StateFlow<List<BasketDisplayItem>> =
        combine(_serverTableItems, _pendingItems) { server, pending ->
            server.map { BasketDisplayItem.Server(it) } + pending.mapIndexed { index, item -> BasketDisplayItem.Pending(item, index) }
        }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /** Delete the held tab from the server — used when the cashier discards without paying. */
    suspend fun deleteHeldSale(id: String): HeldSaleOpResult = withContext(Dispatchers.IO) {
        val api = HeldSaleApi.create(getApplication())
            ?: return@withContext HeldSaleOpResult.Error("Sync is not configured")
        val result = api.delete(id)
        if (result.ok) {
            // Deleting some other held sale leaves the recalled one in place.
            if (recalledHeldSaleId == id) recalledHeldSaleId = null
            ComponentLogger.log(getApplication(), ComponentLogger.Component.HeldSale, "HELD_SALE_DELETE id=$id (discarded, no sale)")
            HeldSaleOpResult.Deleted
        } else {
            HeldSaleOpResult.Error(result.error)
        }
    }

    /** Finalize the recalled held tab against the given transaction in the background. */
    private fun finalizeActiveHeldSale(transactionId: String) {
        val heldId = recalledHeldSaleId ?: return
        // Clear the id before launching so a second call cannot finalize the same held sale twice;
        // a failed finalize is only logged and the id is not restored.
        recalledHeldSaleId = null
        viewModelScope.launch(Dispatchers.IO) {
            val api = HeldSaleApi.create(getApplication()) ?: return@launch
            val result = api.finalize(heldId, transactionId)
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.HeldSale,
                if (result.ok) "HELD_SALE_FINALIZE id=$heldId txn=$transactionId"
                else "HELD_SALE_FINALIZE_FAILED id=$heldId txn=$transactionId err=${result.error}",
            )
        }
    }

    /** True when the open table has server or pending lines that can be merged. */
    fun hasMergeableTableItems(): Boolean {
        val table = _currentTable.value ?: return false
        // A blank table id counts as no table.
        if (table.first.isBlank()) return false
        val server = _serverTableItems.value
        // The same de-duplication as the total, so a pending line already saved to the server is
        // not counted twice.
        val pending = pendingNotAlreadyOnServerJournal(server, _pendingItems.value)
        return server.isNotEmpty() || pending.isNotEmpty()
    }

    /**
     * Move the current basket into another open tab.
     * Stages locally via [selectTableAndOpen]; persists to the server when the user saves.
     */
    suspend fun mergeBasketIntoTable(
        targetSsuuid: String,
        targetName: String,
        total: Double? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        // This path is only for a loose basket with no table open; a table moves through
        // mergeCurrentTableInto.
        if (_currentTable.value != null) return@withContext false
        if (_basketItems.value.isEmpty()) return@withContext false
        TableActionTrace.trace(
            getApplication(),
            "TABLE_MERGE_BASKET",
            "target=$targetSsuuid lines=${_basketItems.value.size} pending_until_save",
        )
        // The merge is only staged here, and the server is untouched until the user saves.
        selectTableAndOpen(targetSsuuid, targetName, total)
        true
    }

    /** Append the currently open tab (server + pending local lines) into the target tab. */
    suspend fun mergeCurrentTableInto(targetSsuuid: String, targetName: String): Boolean = withContext(Dispatchers.IO) {
        val (sourceSsuuid, sourceName) = _currentTable.value ?: return@withContext false
        if (sourceSsuuid == targetSsuuid) return@withContext false
        if (hasUnsavedTableJournalChanges()) {
            val journalSaved = addBasketToTable()
            // A failed save still counts as success if nothing is left unsaved afterwards; the
            // merge aborts only when changes remain.
            if (!journalSaved && hasUnsavedTableJournalChanges()) return@withContext false
        }
        val server = _serverTableItems.value
        // Pending lines already present on the server journal are dropped so they are not moved
        // twice.
        val pending = pendingNotAlreadyOnServerJournal(server, _pendingItems.value)
        val merged = mergeTabLinesInto(emptyList(), server + pending)
        if (merged.isEmpty()) return@withContext false
        TableActionTrace.trace(
            getApplication(),
            "TABLE_MERGE",
            "from=$sourceSsuuid to=$targetSsuuid lines=${merged.size}",
        )
        // Only server lines are deducted from the source tab, because pending lines were never
        // stored there. All merged lines, server plus pending, are added to the target.
        val merged_ok = uploadStoredSaleLineTransfer(
            sourceSsuuid = sourceSsuuid,
            sourceName = sourceName,
            targetSsuuid = targetSsuuid,
            targetName = targetName,
            itemsToAdd = merged,
            itemsToDeduct = server,
        )
        if (!merged_ok) return@withContext false
        // The source tab is closed first, so the target opens with no table still current.
        clearCurrentTable()
        selectTableAndOpen(targetSsuuid, targetName)
        true
    }

    /** Recompute the open table's total locally from its server and pending lines — no server read or write. */
    fun syncCurrentTableTotalFromJournal() {
        if (_currentTable.value == null) return
        val server = _serverTableItems.value
        val pending = pendingNotAlreadyOnServerJournal(server, _pendingItems.value)
        // Negative lines cannot push the total below zero: server 12.50 plus pending -20.00 gives
        // 0.0, not -7.50.
        val journalTotal = (server.sumOf { it.lineTotal } + pending.sumOf { it.lineTotal }).coerceAtLeast(0.0)
        _currentTableTotal.value = journalTotal
    }

    /** Reconcile the local table summary with the server's total and item count in the background. */
    private fun reconcileTableSummaryInBackground(
        ssuuid: String,
        tableName: String,
        serverTotal: Double,
        serverItemQty: Int,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val venueId = tillConfigStore.getVenueId()?.trim().orEmpty()
            // Without a venue id there is nothing to reconcile against, so the step is skipped.
            if (venueId.isEmpty()) return@launch
            getTableRepo().reconcileLocalTableSummaryFromServerIfNeeded(
                venueId = venueId,
                tableSsUuId = ssuuid,
                tableName = tableName,
                serverTotal = serverTotal,
                serverItemQty = serverItemQty,
            )
        }
    }

    private fun partitionSelectedByDisplayIndex(selectedIndices: Set<Int>): Pair<List<BasketItem>, List<Int>> {
        val server = _serverTableItems.value
        val fromServer = mutableListOf<BasketItem>()
        val fromPendingIndices = mutableListOf<Int>()
        // Display indices list server lines first, then pending ones. With 3 server lines, index 4
        // maps to pending index 1. Indices outside both ranges are ignored.
        selectedIndices.sorted().forEach { idx ->
            when {
                idx < server.size -> server.getOrNull(idx)?.let { fromServer.add(it) }
                else -> {
                    val pendIdx = idx - server.size
                    if (pendIdx >= 0 && pendIdx < _pendingItems.value.size) fromPendingIndices.add(pendIdx)
                }
            }
        }
        return fromServer to fromPendingIndices
    }

}
