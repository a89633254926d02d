package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TableActionTrace
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.repositories.ProductRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlin.math.abs

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ProductRepository(application)
    private val tillConfigStore = TillConfigStore(application)

    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)

    /** Server journal lines for the open table. */
    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())

    /** Local-only lines, not sent until [addBasketToTable]. */
    private val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())

    /** Lines to void on the open table tab; uploaded negated with the next save. */
    private val _pendingTabVoids = MutableStateFlow<List<BasketItem>>(emptyList())

    private val _tableJournalReady = MutableStateFlow(false)

    /** ssuuid for which the server journal was last loaded. */
    private var tableJournalLoadedSsuuid: String? = null

    /**
     * Table Service save: sends [_pendingItems] and the negated [_pendingTabVoids] of the current table
     * via [saveTransaction] with `isTable = true`, updates the local table summary and queues a
     * background table sync. Empty pending still saves negated voids.
     *
     * Returns `true` when queued / handled so UI can clear after return.
     */
    suspend fun addBasketToTable(): Boolean = withContext(Dispatchers.IO) {
        val tbl = _currentTable.value ?: return@withContext false
        // Without a loaded server journal, adds cannot be netted against it.
        if (!_tableJournalReady.value) return@withContext false
        val ssuuid = tbl.first
        val label = tbl.second
        // A journal loaded for another table would net these adds against the wrong server lines,
        // so the save is refused.
        if (tableJournalLoadedSsuuid != ssuuid) return@withContext false

        val pendingSnapshot = _pendingItems.value
        val voidSnapshot = _pendingTabVoids.value
        // With nothing pending this still reports success, so the UI clears as after a real save.
        if (pendingSnapshot.isEmpty() && voidSnapshot.isEmpty()) {
            clearAttachedMemberAfterTableSave()
            return@withContext true
        }

        // Drop adds already on the server for this tab.
        val addsForTab = netPendingTabAddLines(_serverTableItems.value, pendingSnapshot)
        val voidNeg = negateLinesForStoredSaleRemoval(voidSnapshot)
        val upload = addsForTab + voidNeg
        // Every pending add was already on the server and there are no voids, so pending state is
        // cleared without saving.
        if (upload.isEmpty()) {
            _pendingItems.value = emptyList()
            _pendingTabVoids.value = emptyList()
            clearAttachedMemberAfterTableSave()
            return@withContext true
        }

        val totalAmount = upload.sumOf { it.lineTotal }
        // abs keeps negated void lines from entering the logged quantity as negatives.
        val journalQtySample = journalItemQtyCount(upload.map { it.copy(quantity = abs(it.quantity)) })
        val ref = "TXN-${System.currentTimeMillis()}"

        // Table saves carry no payment method.
        val payMethodId = "none"
        val paymentsJson: String? = null
        // No explicit price level is passed, so it is resolved from the upload lines.
        val transactionPriceLevelName = resolvePriceLevelNameForPersist(null, upload)

        saveTransaction(
            ref = ref,
            items = upload,
            payMethodId = payMethodId,
            paymentsJson = paymentsJson,
            payReceived = 0.0,
            datasource = ssuuid,
            displayTableName = label,
            isTable = true,
            priceLevelName = transactionPriceLevelName,
        )

        ComponentLogger.log(
            getApplication<Application>(),
            ComponentLogger.Component.TransactionLog,
            "TABLE_SAVE table=$ssuuid uploadItems=${upload.size} pending=${pendingSnapshot.size} voids=${voidSnapshot.size} total=$totalAmount qty=$journalQtySample"
        )

        TableActionTrace.trace(
            getApplication(), "SEND_TRANSACTION",
            "ssuuid=$ssuuid ref=$ref lines=${upload.size} adds=${addsForTab.size} voids=${voidNeg.size} qty=$journalQtySample total=${"%.2f".format(totalAmount)} (queued)"
        )

        _pendingItems.value = emptyList()
        _pendingTabVoids.value = emptyList()
        // Only net adds are merged into the local server list. Voided lines are left for the
        // background refresh.
        if (addsForTab.isNotEmpty()) {
            _serverTableItems.value = mergeTabLinesInto(_serverTableItems.value, addsForTab)
        }
        // This runs after the merge so the table total includes the new lines.
        syncCurrentTableTotalFromJournal()

        // Update the local table summary right away; skipped when no venue is configured.
        run {
            val venueKey = tillConfigStore.venueId?.trim().orEmpty()
            if (venueKey.isEmpty()) return@run

            // The summary is updated from the netted adds, not the pending snapshot, so lines
            // already on the server are not counted twice.
            val addTotal = addsForTab.sumOf { it.lineTotal }
            val addQty = journalItemQtyCount(addsForTab)
            if (addQty > 0) {
                val after = tableRepo.addToLocalTableSummary(
                    venueId = venueKey,
                    tableUuid = ssuuid,
                    tableName = label,
                    addedAmount = addTotal,
                    addedItemQty = addQty
                )
                TableActionTrace.trace(
                    getApplication(), "UPDATE_SUMMARY",
                    "ssuuid=$ssuuid +qty=$addQty +total=${"%.2f".format(addTotal)} newQty=${after?.itemQtyCount ?: "?"} newBalance=${after?.let { "%.2f".format(it.total) } ?: "?"}"
                )
            }

            // The un-negated void snapshot is summed here, so the totals are negated explicitly in
            // the call below.
            val voidTotal = voidSnapshot.sumOf { it.lineTotal }
            val voidQty = journalItemQtyCount(voidSnapshot)
            if (voidQty > 0) {
                val after = tableRepo.adjustLocalTableSummary(
                    venueId = venueKey,
                    tableUuid = ssuuid,
                    tableName = label,
                    totalDelta = -voidTotal,
                    itemQtyDelta = -voidQty
                )
                TableActionTrace.trace(
                    getApplication(), "UPDATE_SUMMARY",
                    "ssuuid=$ssuuid void -qty=$voidQty newQty=${after?.itemQtyCount} newBalance=${after?.let { "%.2f".format(it.total) }}"
                )
            }
        }

        // The refresh uses the captured ssuuid, so it still targets the saved table if another
        // table is opened meanwhile.
        enqueueBackgroundTableSync("table_save") {
            refreshOpenTabFromServer(ssuuid)
        }
        clearAttachedMemberAfterTableSave()
        return@withContext true
    }

}
