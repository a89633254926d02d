package com.veltevel.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TableActionTrace
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.repositories.TableServiceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.abs

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    internal val tillConfigStore = TillConfigStore(application)
    private val staffSessionStore = StaffSessionStore(application)
    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())
    internal val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())
    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)
    private val reservedSplitChildNames = mutableSetOf<String>()

    // == Split-bill child-table allocation ===================================
    // A child name stays reserved while its table is being opened.

    private suspend fun createSplitChildTableInternal(
        parentTableName: String,
    ): TableServiceRepository.TableHeader? {
        val venueId = tillConfigStore.venueId?.trim().orEmpty()
        // A null, empty or whitespace-only venue id returns before any name is reserved.
        if (venueId.isEmpty()) return null
        val childName = computeNextSplitChildTableName(parentTableName)
        // The name is reserved before openTable suspends, so it stays reserved for the whole open.
        reservedSplitChildNames.add(childName)
        return try {
            val header = tableRepo.openTable(
                venueId = venueId,
                tableName = childName,
                staffId = staffSessionStore.userId,
                reuse = false,
            )
            TableActionTrace.trace(
                getApplication(),
                "CREATE_SPLIT_CHILD",
                "table=${header.name} ssuuid=${header.ssuuid}",
            )
            header
        } catch (e: Exception) {
            Log.e("ProductListViewModel", "createSplitChildTable failed", e)
            // Any failure to open is reported as null, the same result as a missing venue id.
            null
        } finally {
            // Runs on success, on failure and on cancellation, so the reservation is held only
            // while openTable is running.
            reservedSplitChildNames.remove(childName)
        }
    }

    // == Stored-sale line transfer ===========================================

    /**
     * Moves stored-sale lines between table sale headers. Optimistic UI: mutates journal + pending basket
     * immediately; [blockUntilUploaded] waits for server upload before returning.
     */
    private suspend fun uploadStoredSaleLineTransfer(
        sourceSsuuid: String,
        sourceName: String,
        targetSsuuid: String,
        targetName: String,
        linesForTarget: List<BasketItem>,
        linesToRemoveFromSourceServer: List<BasketItem>,
        blockUntilUploaded: Boolean,
        skipLocalJournalUpdate: Boolean = false,
    ): Boolean {
        // With nothing to move, nothing is saved or changed and the call reports false, even if
        // source removals were passed.
        if (linesForTarget.isEmpty()) return false

        // One timestamp for both transaction ids pairs the "-xfer-from" and "-xfer-to" records of
        // the same move.
        val now = System.currentTimeMillis()

        // Journal semantics: net quantity per stock item on the source order = previous - moved.
        // Lines to remove are stored as negative quantities on the source sale header.
        if (linesToRemoveFromSourceServer.isNotEmpty()) {
            val negativeLines = negateLinesForStoredSaleRemoval(linesToRemoveFromSourceServer)
            if (negativeLines.isEmpty()) {
                ComponentLogger.log(
                    getApplication(),
                    com.veltevel.data.log.ComponentLogger.Component.TransactionLog,
                    "TABLE_XFER_NEGATE_EMPTY source=$sourceSsuuid requested=${linesToRemoveFromSourceServer.size}",
                )
                // Returning here, before the target add, means neither table gets a saved
                // transaction, so the source is never left short without a matching add.
                return false
            }
            val lineCount = negativeLines.size
            val qtyTotal = negativeLines.sumOf { it.quantity }
            val lineTotal = negativeLines.sumOf { it.lineTotal }
            TableActionTrace.trace(
                getApplication(),
                "SPLIT_TXN_1_REMOVE_FROM_PARENT",
                "ssuuid=$sourceSsuuid lines=$lineCount qty=$qtyTotal total=${String.format("%.2f", lineTotal)}",
            )
            // The source removal is saved first, then the target add.
            saveTransaction(
                "TXN-$now-xfer-from",
                negativeLines,
                "none",
                null,
                0.0,
                prebuiltVenueSsuuid = sourceSsuuid,
                orderTypeOverride = sourceName,
                queueTableRemoval = false,
                isLineTransfer = true,
            )
        }

        // Add to child
        run {
            val lineCount = linesForTarget.size
            TableActionTrace.trace(
                getApplication(),
                "SPLIT_TXN_2_ADD_TO_CHILD",
                "ssuuid=$targetSsuuid lines=$lineCount",
            )
            saveTransaction(
                "TXN-$now-xfer-to",
                linesForTarget,
                "none",
                null,
                0.0,
                prebuiltVenueSsuuid = targetSsuuid,
                orderTypeOverride = targetName,
                queueTableRemoval = false,
                isLineTransfer = true,
            )
        }

        // Optimistic: reflect source journal immediately (negative lines net out qty/stock on the wire).
        if (!skipLocalJournalUpdate) {
            val openHdr = _currentTable.value
            // Only the open table's journal is touched; moving lines off a table that isn't open
            // leaves the shown journal as is.
            if (openHdr?.first == sourceSsuuid) {
                // Forces every quantity negative whatever its stored sign: 2 and -2 both become
                // -2.
                val neg = linesToRemoveFromSourceServer.map { ln ->
                    ln.copy(quantity = -abs(ln.quantity))
                }
                if (neg.isNotEmpty()) {
                    _serverTableItems.value = mergeTabLinesInto(_serverTableItems.value, neg)
                    syncCurrentTableTotalFromJournal()
                }
            }
        }

        // Update local table-summary snapshots. For the SOURCE table
        // we DECREMENT both itemQtyCount and total by what left the
        // parent (= `linesToRemoveFromSourceServer`).
        //
        // For the TARGET table we always ADD what just landed there.
        val venueIdForSummary = tillConfigStore.venueId?.trim().orEmpty()
        if (venueIdForSummary.isNotEmpty()) {
            // When skipLocalJournalUpdate is set, the source summary is left unchanged too, while
            // the target summary below is always increased.
            if (linesToRemoveFromSourceServer.isNotEmpty() && !skipLocalJournalUpdate) {
                val seats = journalItemQtyCount(linesToRemoveFromSourceServer)
                val total = linesToRemoveFromSourceServer.sumOf { it.lineTotal }
                // Both deltas are negated: moving lines worth 12.50 gives deltaTotal -12.50 and
                // lowers the item count by the count from journalItemQtyCount.
                val updated = tableRepo.adjustLocalTableSummary(
                    venueId = venueIdForSummary,
                    tableSsuuid = sourceSsuuid,
                    tableName = sourceName,
                    deltaTotal = -total,
                    deltaItemQty = -seats,
                )
                TableActionTrace.trace(
                    getApplication(),
                    "UPDATE_SUMMARY",
                    "parent ssuuid=$sourceSsuuid -qty=$seats newQty=${updated?.itemQtyCount} newBalance=${updated?.total?.let { String.format("%.2f", it) }}",
                )
            }
            val targetTotal = linesForTarget.sumOf { it.lineTotal }
            val targetSeats = journalItemQtyCount(linesForTarget)
            val updatedTarget = tableRepo.addToLocalTableSummary(
                venueId = venueIdForSummary,
                tableSsuuid = targetSsuuid,
                tableName = targetName,
                deltaTotal = targetTotal,
                deltaItemQty = targetSeats,
            )
            TableActionTrace.trace(
                getApplication(),
                "UPDATE_SUMMARY",
                "child ssuuid=$targetSsuuid +qty=$targetSeats newQty=${updatedTarget?.itemQtyCount} newBalance=${updatedTarget?.total?.let { String.format("%.2f", it) }}",
            )
        }

        pruneTransferredItemsFromPendingSourceTabAdds(sourceSsuuid, linesForTarget)

        // Optimistic Touch: only the items actually moved disappear from the basket.
        val basketList = _pendingItems.value.toMutableList()
        subtractMovedLinesFromBasket(basketList, linesForTarget)
        // Lines whose quantity drops to zero or below after the subtraction leave the basket.
        _pendingItems.value = basketList.filter { it.quantity > 0 }
        reapplyMemberDiscountAfterBasketChange()

        TableActionTrace.trace(
            getApplication(),
            "SEND_TRANSACTION",
            "split xfer parent=$sourceSsuuid child=$targetSsuuid (${if (blockUntilUploaded) "uploading" else "queued"})",
        )

        // Async: enqueue and return immediately.
        // Sync: same upload path, but wait for it before returning.
        if (!blockUntilUploaded) {
            enqueueBackgroundTableSync("split_xfer") {
                flushXferUpload(
                    this@ProductListViewModel,
                    sourceSsuuid,
                    targetSsuuid,
                    linesToRemoveFromSourceServer,
                    linesForTarget,
                )
            }
            // True here means the upload was queued, not that it finished.
            return true
        }

        // In blocking mode the caller gets the upload's own result.
        return flushXferUpload(
            model = this,
            sourceTableSsuuid = sourceSsuuid,
            targetTableSsuuid = targetSsuuid,
            linesToRemoveFromSourceServer = linesToRemoveFromSourceServer,
            linesForTarget = linesForTarget,
        )
    }
}
