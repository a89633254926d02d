package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.repositories.TableServiceRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProductListViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var tillConfigStore: TillConfigStore
    private lateinit var _currentTable: MutableStateFlow<Pair<String, String>?>
    private lateinit var _serverTableItems: MutableStateFlow<List<BasketItem>>
    private lateinit var _tableSplitItemMode: MutableStateFlow<Boolean>
    private lateinit var _tableSplitSelectedIndices: MutableStateFlow<Set<Int>>
    private lateinit var _tableSplitResolvedItems: MutableStateFlow<Map<Int, BasketItem>>
    private lateinit var tableSplitPayMutex: Mutex
    private var pendingTableSplitPay: PendingTableSplitPay? = null
    private lateinit var reservedSplitChildNames: MutableSet<String>

    fun enterTableSplitItemMode() {
        // Does nothing when no table is current.
        if (_currentTable.value == null) return
        dropPendingOverlappingServer()
        _tableSplitSelectedIndices.value = emptySet()
        _tableSplitResolvedItems.value = emptyMap()
        _tableSplitItemMode.value = true
    }

    fun exitTableSplitItemMode() {
        _tableSplitItemMode.value = false
        _tableSplitSelectedIndices.value = emptySet()
        _tableSplitResolvedItems.value = emptyMap()
    }

    fun isTableSplitLineSelected(displayIndex: Int): Boolean =
        displayIndex in _tableSplitSelectedIndices.value

    fun confirmTableSplitLineSelection(displayIndex: Int, item: BasketItem) {
        // Selections are ignored outside split mode. Reselecting an index replaces its resolved
        // item.
        if (!_tableSplitItemMode.value) return
        _tableSplitSelectedIndices.value = _tableSplitSelectedIndices.value + displayIndex
        _tableSplitResolvedItems.value = _tableSplitResolvedItems.value + (displayIndex to item)
    }

    /** Remove a line from the split selection. */
    fun deselectTableSplitLine(displayIndex: Int) {
        _tableSplitSelectedIndices.value = _tableSplitSelectedIndices.value - displayIndex
        _tableSplitResolvedItems.value = _tableSplitResolvedItems.value - displayIndex
    }

    fun tableSplitLineSelectionsFor(indices: Set<Int>): List<TableSplitLineSelection>? {
        if (indices.isEmpty()) return emptyList()
        val resolved = _tableSplitResolvedItems.value
        // One index with no resolved item makes the whole result null. An empty input returns an
        // empty list, not null.
        return indices.sorted().map { index ->
            TableSplitLineSelection(index, resolved[index] ?: return null)
        }
    }

    fun selectedBasketItemsForSplit(): List<BasketItem> {
        val indices = _tableSplitSelectedIndices.value.sorted()
        val resolved = _tableSplitResolvedItems.value
        // Unlike tableSplitLineSelectionsFor, indices with no resolved item are silently dropped
        // here.
        return indices.mapNotNull { resolved[it] }
    }

    /**
     * Resolve the next split child name from the cached open tables of the venue
     * plus the names already reserved for split children.
     */
    suspend fun computeNextSplitChildTableName(parentName: String): String {
        val venueId = tillConfigStore.getVenueId()?.trim().orEmpty()
        // Without a venue id, neither cached tables nor reserved names are considered, so the
        // result is always "<parent> Split 1".
        if (venueId.isEmpty()) return nextSplitChildName(parentName, emptyList())
        val names = getTableRepo().getCachedOpenTables(venueId).map { it.name } + reservedSplitChildNames
        return nextSplitChildName(parentName, names)
    }

    /**
     * For parent "T4" with "T4 Split 1" and "T4 Split 3" existing, this gives "T4 Split 4". Names
     * whose suffix is not an integer are ignored.
     */
    private fun nextSplitChildName(parentName: String, existingNames: Collection<String>): String {
        val prefix = "$parentName Split "
        val maxN = existingNames
            .mapNotNull { name ->
                when {
                    name.startsWith(prefix) -> name.removePrefix(prefix).trim().toIntOrNull()
                    else -> null
                }
            }
            .maxOrNull() ?: 0
        return "$parentName Split ${maxN + 1}"
    }

    /** Create a split child table while holding the split pay lock. */
    suspend fun createSplitChildTable(parentTableName: String): TableServiceRepository.TableHeader {
        tableSplitPayMutex.withLock {
            return createSplitChildTableInternal(parentTableName)
        }
    }

    /**
     * Complete the pending split payment: remove the paid lines from the parent table locally,
     * adjust its cached summary and queue the server work in the background.
     */
    suspend fun completePendingTableSplitPay(
        reference: String,
        payments: List<PartPayment>,
        changeGiven: Double,
        saleUuid: String,
    ): TableSplitCompleteResult {
        tableSplitPayMutex.withLock {
            val pending = pendingTableSplitPay
                ?: return TableSplitCompleteResult.Error("Split payment session expired")
            // Cleared before any other step, so a second call returns the expired-session error
            // instead of completing the same split twice.
            pendingTableSplitPay = null

            // Only lines whose display index is below the current server item count go into
            // paidItems. Higher indices still get removed locally below but are left out of the
            // summary delta and the server work.
            val retainedCount = _serverTableItems.value.size
            val paidItems = mergeTabLinesInto(
                emptyList(),
                pending.splitLines
                    .filter { it.displayIndex < retainedCount }
                    .map { it.item },
            )

            // The same clientRef goes into the background work and the returned result, so the
            // caller and the queued sync share one id.
            val clientRef = UUID.randomUUID().toString()
            val childTableName = computeNextSplitChildTableName(pending.sourceName)
            applyLocalSplitRemovalFromParent(pending.splitLines)
            exitTableSplitItemMode()

            val venueId = tillConfigStore.getVenueId()?.trim().orEmpty()
            // The cached summary is only adjusted when there is a venue id and at least one paid
            // line. Both deltas are negated to subtract the paid lines.
            if (venueId.isNotEmpty() && paidItems.isNotEmpty()) {
                val paidQty = paidItems.journalItemQtyCount()
                val paidAmount = paidItems.sumOf { it.lineTotal }
                getTableRepo().adjustLocalTableSummary(
                    venueId = venueId,
                    tableSsuuid = pending.sourceSsuuid,
                    tableName = pending.sourceName,
                    amountDelta = -paidAmount,
                    itemDelta = -paidQty,
                )
            }

            val work = SplitPayServerWork(
                pending = pending,
                paidItems = paidItems,
                reference = reference,
                payments = payments,
                changeGiven = changeGiven,
                saleUuid = saleUuid,
                clientRef = clientRef,
            )
            enqueueBackgroundTableSync("split_pay") {
                runSplitPayServerWork(work)
            }
            return TableSplitCompleteResult.Success(clientRef, childTableName)
        }
    }
}
