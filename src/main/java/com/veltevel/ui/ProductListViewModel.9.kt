package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.veltevel.data.log.TableActionTrace
import com.veltevel.data.prefs.TableSyncSinceStore
import com.veltevel.data.repositories.TableServiceRepository
import com.veltevel.data.sync.TransactionUploadWorker
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ProductListViewModel(application: Application) : AndroidViewModel(application) {


    private var pendingTableSplitPay: PendingTableSplitPay? = null
    private val _deviceOnline = MutableStateFlow(true)
    private val _syncApiReachable = MutableStateFlow(true)

    /** True while the device is offline or the sync API cannot be reached. */
    val syncNetworkWarningVisible: StateFlow<Boolean> =
        combine(_deviceOnline, _syncApiReachable) { online, reachable -> !online || !reachable }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val tableSyncSinceStore: TableSyncSinceStore by lazy { TableSyncSinceStore(application) }
    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())
    /** Unsent line edits on the current table. */
    internal val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())
    private val _currentTable = MutableStateFlow<Pair<String, String>?>("Takeaway" to "")
    val currentTable: StateFlow<Pair<String, String>?> = _currentTable.asStateFlow()

    /**
     * The initial value means observers see the takeaway default before the source emits. The
     * forever-observer is attached only while this LiveData is active, so it is not kept after the
     * last observer leaves.
     */
    val currentTableLiveData: LiveData<Pair<String, String>?> = object : LiveData<Pair<String, String>?>() {
        init { value = "Takeaway" to "" }
        private val source = _currentTable.asLiveData()
        private val observer = Observer<Pair<String, String>?> { value = it }
        override fun onActive() { source.observeForever(observer) }
        override fun onInactive() { source.removeObserver(observer) }
    }

    /** Running total for the selected table. */
    private val _currentTableTotal = MutableStateFlow(0.0)
    val currentTableTotal: StateFlow<Double> = _currentTableTotal.asStateFlow()

    private val _pendingAddQuantity = MutableStateFlow(1)
    val pendingAddQuantity: StateFlow<Int> = _pendingAddQuantity.asStateFlow()


    internal val tableRepo: TableServiceRepository by lazy { TableServiceRepository(application) }

    /** Whether items on the current table are being selected to move to a split table. */
    private val _tableSplitItemMode = MutableStateFlow(false)
    val tableSplitItemMode: StateFlow<Boolean> = _tableSplitItemMode.asStateFlow()

    private val _tableSplitSelectedIndices = MutableStateFlow<Set<Int>>(emptySet())
    val tableSplitSelectedIndices: StateFlow<Set<Int>> = _tableSplitSelectedIndices.asStateFlow()

    private val _tableSplitResolvedItems = MutableStateFlow<Map<Int, BasketItem>>(emptyMap())
    val tableSplitResolvedItems: StateFlow<Map<Int, BasketItem>> = _tableSplitResolvedItems.asStateFlow()

    fun setDeviceOnline(online: Boolean) {
        _deviceOnline.value = online
    }

    internal fun markSyncApiReachable(reachable: Boolean) {
        _syncApiReachable.value = reachable
    }

    /** Keeps the quantity for the next add between 1 and 99. */
    fun setPendingAddQuantity(qty: Int) {
        // For example, 0 becomes 1 and 150 becomes 99.
        _pendingAddQuantity.value = qty.coerceIn(1, 99)
    }

    /**
     * Runs [block] in the view model scope on [kotlinx.coroutines.Dispatchers.IO]; failures other
     * than cancellation are printed and not rethrown.
     */
    private fun enqueueBackgroundTableSync(@Suppress("UNUSED_PARAMETER") label: String, block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // runCatching also catches CancellationException, so it is rethrown to let scope
            // cancellation end the coroutine. Any other failure is only printed.
            runCatching { block() }
                .onFailure { err ->
                    if (err is CancellationException) throw err
                    err.printStackTrace()
                }
        }
    }

    private fun applyLocalSplitRemovalFromParent(splitLines: List<TableSplitLineSelection>) {
        val n = _serverTableItems.value.size
        // Only selections that index into the server lines are merged as removals. Pending lines
        // are still subtracted below using every selection.
        val valid = splitLines.filter { it.displayIndex < n }
        val removeInstances = valid.map { it.item }
        if (removeInstances.isNotEmpty()) {
            // Quantities are forced negative with abs so the merge subtracts them whatever sign
            // the selected line carried.
            _serverTableItems.value = mergeTabLinesInto(
                _serverTableItems.value,
                removeInstances.map { it.copy(quantity = -abs(it.quantity)) }
            )
        }
        // Lines whose quantity drops to zero or below after the subtraction are removed from the
        // pending list.
        _pendingItems.value = _pendingItems.value.toMutableList().apply {
            subtractMovedLinesFromBasket(this, splitLines.map { it.item })
        }.filter { it.quantity > 0 }
        // This runs after both lists are updated, so the total includes the removal.
        syncCurrentTableTotalFromJournal()
        reapplyMemberDiscountAfterBasketChange()
    }

    internal suspend fun runSplitPayServerWork(work: SplitPayServerWork) {
        val p = work.pending
        val sourceName = p.sourceName
        // The child table is created first. Its ssuuid is then the destination for the line
        // transfer and the settlement. Any failure throws and stops the remaining steps.
        val child = createSplitChildTableInternal(sourceName)
            ?: error("Failed to create split table")
        val newChildLines = mergeTabLinesInto(emptyList(), p.splitLines.map { it.item })
        if (!uploadStoredSaleLineTransfer(
                sourceSsuuid = p.sourceSsuuid,
                sourceName = sourceName,
                destSsuuid = child.ssuuid,
                destName = child.name,
                destLinesMerged = newChildLines,
                removedLinesInstances = work.serverLinesForRemoval,
                awaitUpload = true,
                showLoader = true
            )
        ) {
            error("Could not move items to split table")
        }
        // This runs only after the transfer upload has succeeded, so the sale is recorded against
        // the child table.
        saveSplitTransaction(
            reference = work.reference,
            scopedItems = p.splitLines.map { it.item },
            payments = work.payments,
            changeGiven = work.changeGiven,
            saleUuid = work.saleUuid,
            targetSsuuid = child.ssuuid,
            targetTableName = child.name,
            awaitUpload = true,
            showLoader = true,
            clientTxnId = work.clientTxnId
        )
        TableActionTrace.trace(
            getApplication<Application>(),
            "SEND_TRANSACTION",
            "child settlement ssuuid=${child.ssuuid}"
        )
        val batch = uploadPendingTransactionsBatch()
        // The settlement is already saved locally. A partial batch failure hands the retry to the
        // background worker instead of failing this call.
        if (!batch.allSucceeded) {
            TransactionUploadWorker.enqueue(getApplication<Application>())
        }
    }

    fun beginTableSplitPayment(splitLines: List<TableSplitLineSelection>): TableSplitPaymentPreview? {
        // Only one split payment can be pending at a time. A second call returns null until it is
        // cancelled or finished.
        if (pendingTableSplitPay != null) return null
        if (!_tableSplitItemMode.value) return null
        if (splitLines.isEmpty()) return null
        val items = splitLines.map { it.item }
        if (items.isEmpty()) return null
        val table = _currentTable.value ?: return null
        pendingTableSplitPay = PendingTableSplitPay(
            splitLines,
            table.first,
            table.second
        )
        // The preview total is the sum of the line totals. For example, lines of 2.50 and 4.00
        // give 6.50.
        return TableSplitPaymentPreview(
            items,
            items.sumOf { it.lineTotal },
            table.second
        )
    }

    fun cancelPendingTableSplitPay() {
        pendingTableSplitPay = null
    }

    fun hasPendingTableSplitPay(): Boolean = pendingTableSplitPay != null

}
