package com.veltevel.ui

import android.app.Application
import androidx.compose.runtime.Immutable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TableActionTrace
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.sync.TransactionSyncUploader
import com.veltevel.data.sync.TransactionUploadWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Name + badge (e.g. a first name + "Staff") for serial numbers, warranty, and journal lines when the
 * logged-in account row has a display name — staff first name or full name; else till display name.
 * Location name is never used here.
 */
@Immutable
data class ProductListStaffAttribution(
    val userLabel: String? = null,
    val userRole: String? = null
)

/**
 * Row in the table merge partner picker: open server ticket or walk-in basket visit/sale.
 */
@Immutable
data class StoredSaleTableMergePickerRow(
    val destinationSsuuid: String?,
    val localVisitKey: String?,
    val displayName: String,
    val statusLabel: String,
    val itemCount: Int,
    val ageLabel: String
)

/** List of string variants for refund receipt fallback (e.g. with/without hyphen). */
private fun variantsOf(id: String?): List<String> =
    listOfNotNull(id).flatMap { listOf(it, it.replace("-", ""), it.replace("-", "").lowercase(), it) }.distinct().filter { it.isNotBlank() }

class ProductListViewModel(private val application: Application) : AndroidViewModel(application) {
    private val catalogRepository = CatalogRepository(FlintApp.instance.catalogDao)
    private val apiService = FlintApiService(FlintApp.instance.apiConfig, FlintApp.instance.appPreferences)
    private val transactionRepository = TransactionRepository(
        FlintApp.instance.transactionDao,
        FlintApp.instance.onlineOrderDao,
        FlintApp.instance.customerDao,
        apiService,
        FlintApp.instance.layawayDao,
        FlintApp.instance.voidWriteOffDao,
        FlintApp.instance.appPreferences,
        FlintApp.instance.till
    )
    private val syncUploader = TransactionSyncUploader(FlintApp.instance, apiService)
    private val layawayRepository = LayawayRepository(FlintApp.instance.layawayDao, FlintApp.instance.transactionDao, transactionRepository, apiService, FlintApp.instance.appPreferences)
    private val staffSessionStore = StaffSessionStore(application)
    private val tillConfigStore = TillConfigStore(application)
    private val posTransactionLocks = PosTransactionLocks()
    private val sparsePrinter = SparsePrinterHelper(application)
    private val supplierLookupHelper = SupplierLookupHelper(apiService)
    private var supplierLookupEnabled: Boolean = false

    /**
     * ignoreUnknownKeys lets repair ticket payloads carrying extra fields still decode.
     */
    private val repairTicketPayloadJson = Json { ignoreUnknownKeys = true }

    /**
     * Gates menu shortcuts / pending sale flows (Computer Repairs, Trade In, Layaways, Use Product).
     */
    val computerRepairsFlowEnabled: Boolean
        get() = com.veltevel.data.prefs.CompanyFlagsStore(getApplication()).isComputerRepairs

    /**
     * Gates General Variant in Add Item flow.
     */
    val generalVariantEnabled: Boolean
        get() = com.veltevel.data.prefs.CompanyFlagsStore(getApplication()).isGeneralVariant

    val supplierLookupFlowEnabled: Boolean
        get() = supplierLookupEnabled

    fun applyTillLocationWarehouses(locationId: String?, warehouseIds: List<String>) {
        transactionRepository.setTillLocationWarehouses(locationId, warehouseIds)
    }

    init {
        viewModelScope.launch {
            tillConfigStore.tillLocationWarehousesFlow.collectLatest { w ->
                transactionRepository.setTillLocationWarehouses(w.locationId, w.warehouseRefs)
            }
        }
        viewModelScope.launch {
            transactionRepository.tillOperationalSettingsFlow.collectLatest { s ->
                _printReportPrinterId.value = s?.defaultPrinterId?.takeIf { it.isNotBlank() } ?: ""
                _hardwareAuthRequired.value = s?.requireAuthForTillOps == true
                // Missing settings fall back to a threshold of 9999. Missing flags above and below
                // read as false.
                _sandshotThreshold.value = s?.sandshotThreshold ?: 9999
                _displayAgeVerificationPrompt.value = s?.displayAgeVerification == true
            }
        }
        viewModelScope.launch {
            // collectLatest cancels handling of an older sync state that is still suspended when a
            // newer one arrives.
            transactionRepository.syncState.collectLatest { state ->
                _prickerConfig.value = state.prickerConfig
                _navigationMenuItems.value = state.navigationMenuItems
                _productMenuItems.value = state.productMenuItems
                _headerIconMenuItems.value = state.headerIconMenuItems
                _labelPrinters.value = state.labelPrinters
                _receiptPrinters.value = state.printers
                _kitchenPrinters.value = state.kitchenPrinters
                // A null company info keeps the previous value rather than clearing it.
                state.posCompanyInfo?.let { _posCompanyInfo.value = it }
                loadCachedOrdersFromSyncState()
                loadCachedStockCountsFromSyncState()
                loadCachedSuppliersFromSyncState()
                applyCachedRepairTicketsFromSyncState()
            }
        }
    }

    // Layaways
    private val _layawayDeposit = MutableStateFlow<Double?>(null)
    val layawayDeposit: StateFlow<Double?> = _layawayDeposit.asStateFlow()
    private val _layawayFullTotal = MutableStateFlow<Double?>(null)
    val layawayFullTotal: StateFlow<Double?> = _layawayFullTotal.asStateFlow()
    private val _pendingLayawayDeferredId = MutableStateFlow<String?>(null)
    val pendingLayawayDeferredId: StateFlow<String?> = _pendingLayawayDeferredId.asStateFlow()
    private val _pendingLayawayPosTxId = MutableStateFlow<String?>(null)
    val pendingLayawayPosTxId: StateFlow<String?> = _pendingLayawayPosTxId.asStateFlow()

    fun setLayawayDeposit(depositAmount: Double) { _layawayDeposit.value = depositAmount }

    /**
     * True when item list + payment-ready amount match the stored layaway deposit (walk-in).
     * Used after payment split removed `_layawayDeposit` when the last tender hit zero.
     */
    fun walkInBasketMatchesPendingLayawayTotal(basket: List<BasketItem>, amountDue: Double): Boolean {
        // An empty basket, or a zero or negative amount due, never matches.
        if (basket.isEmpty() || amountDue <= 0.0) return false
        // Amounts above 1,000,000 are rejected before any comparison.
        if (amountDue > 1_000_000) return false
        // A line counts as the deposit only when the name is "Layaway Deposit" and the trimmed SKU
        // is "LWAY", both compared case-insensitively.
        val depositInCart = basket.any {
            it.productName.equals("Layaway Deposit", ignoreCase = true) && it.sku?.trim()?.equals("LWAY", ignoreCase = true) == true
        }
        // With a deposit line already in the basket, this is not treated as the pending layaway.
        if (depositInCart) return false
        // A deposit within 0.02 of the amount due returns true from the whole function right away.
        // Otherwise the check falls through to the full layaway total.
        val fromDeposit = _layawayDeposit.value?.takeIf { it > 0.01 }?.let { d ->
            if (kotlin.math.abs(d - amountDue) < 0.02) return@walkInBasketMatchesPendingLayawayTotal true
        }
        // A missing full total, or one of 0.01 or less, means no match. For example, full 120.00
        // against amountDue 119.99 differs by 0.01, which is under 0.02, so it matches.
        val full = _layawayFullTotal.value?.takeIf { it > 0.01 } ?: return false
        return kotlin.math.abs(full - amountDue) < 0.02
    }

    // Basket / table state
    private val _basketItems = MutableStateFlow<List<BasketItem>>(emptyList())
    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())
    private val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())
    private val _tableJournalReady = MutableStateFlow(false)
    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)

    /**
     * Uploads queued transactions after a line transfer between stored sales; on failure the
     * upload worker is scheduled to retry.
     */
    private suspend fun flushXferUpload(
        sourceId: String,
        targetId: String,
        removedFromParent: List<BasketItem>,
        addedToTarget: List<BasketItem>
    ): Boolean {
        val batchResult = uploadPendingTransactionsBatch()
        // On any failed upload, the worker is enqueued so the queued transactions are retried
        // later, and the caller gets false.
        if (!batchResult.allSucceeded) {
            TableActionTrace.trace(
                getApplication<Application>(),
                "SEND_TRANSACTION_FAILED",
                "split xfer parent=$sourceId child=$targetId"
            )
            TransactionUploadWorker.enqueue(getApplication<Application>())
            return false
        }
        // Logged only when every upload in the batch succeeded.
        ComponentLogger.log(
            getApplication<Application>(),
            ComponentLogger.Component.TransactionLog,
            "TABLE_XFER_UPLOAD_OK source=$sourceId target=$targetId removedFromParent=${removedFromParent.size} addedToTarget=${addedToTarget.size}"
        )
        return true
    }

    suspend fun transferSplitItemsToStoredSale(
        targetSsuuid: String,
        targetName: String,
        splitLines: List<TableSplitLineSelection>
    ): Boolean = withContext(Dispatchers.IO) {
        val (sourceSsuuid, sourceName) = _currentTable.value ?: return@withContext false
        if (targetSsuuid == sourceSsuuid) return@withContext false
        if (splitLines.isEmpty()) return@withContext false
        // Runs before reading the server count, because display indices below that count mean
        // server lines and the rest mean pending lines.
        dropPendingOverlappingServer()
        val serverCount = _serverTableItems.value.size
        // Only lines already on the server ticket are removed from the parent.
        val serverLines = splitLines.filter { it.displayIndex < serverCount }.map { it.item }
        val linesForTarget = mergeTabLinesInto(emptyList(), splitLines.map { it.item })
        // Nothing is uploaded when the merged list for the target is empty.
        if (linesForTarget.isEmpty()) return@withContext false
        val uploaded = uploadStoredSaleLineTransfer(
            sourceSsuuid,
            sourceName,
            targetSsuuid,
            targetName,
            linesForTarget,
            mergeTabLinesInto(emptyList(), serverLines)
        )
        // Split mode is left on failure too, but the journal-ready flag is set only after a
        // successful upload.
        if (!uploaded) {
            exitTableSplitItemMode()
            return@withContext false
        }
        _tableJournalReady.value = true
        exitTableSplitItemMode()
        true
    }

    suspend fun transferSelectedItemsToStoredSale(
        targetSsuuid: String,
        targetName: String,
        selectedIndices: Set<Int>
    ): Boolean = withContext(Dispatchers.IO) {
        val (sourceSsuuid, sourceName) = _currentTable.value ?: return@withContext false
        if (targetSsuuid == sourceSsuuid) return@withContext false
        if (selectedIndices.isEmpty()) return@withContext false
        dropPendingOverlappingServer()
        // Pending indices that no longer exist are dropped by getOrNull instead of failing.
        val (serverSelected, pendingIndices) = partitionSelectedByDisplayIndex(selectedIndices)
        val pendingSelected = pendingIndices.mapNotNull { _pendingItems.value.getOrNull(it) }
        val linesForTarget = mergeTabLinesInto(emptyList(), serverSelected + pendingSelected)
        if (linesForTarget.isEmpty()) return@withContext false
        val uploaded = uploadStoredSaleLineTransfer(
            sourceSsuuid,
            sourceName,
            targetSsuuid,
            targetName,
            linesForTarget,
            serverSelected
        )
        if (!uploaded) {
            exitTableSplitItemMode()
            return@withContext false
        }
        _tableJournalReady.value = true
        exitTableSplitItemMode()
        true
    }

    fun currentTableSsuuid(): String? = _currentTable.value?.first

    /**
     * Uses the same test as hasWalkInBasketItems: no current table and a non-empty basket.
     */
    fun hasWalkInBasketForTableDuplicate(): Boolean =
        _currentTable.value == null && _basketItems.value.isNotEmpty()

    fun hasWalkInBasketItems(): Boolean =
        _currentTable.value == null && _basketItems.value.isNotEmpty()

    /**
     * On a table, only pending lines are held, since server lines already belong to the ticket. A
     * walk-in holds the whole basket.
     */
    fun itemsForHoldSale(): List<BasketItem> =
        (if (_currentTable.value != null) _pendingItems else _basketItems).value

    fun hasItemsForHoldSale(): Boolean = itemsForHoldSale().isNotEmpty()

    /**
     * Fallback order is the staff user id, then "no-staff" under the no-staff bypass, else null.
     */
    private fun heldSaleOperatorId(): String? {
        staffSessionStore.userId?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        if (staffSessionStore.isNoStaffBypass) return "no-staff"
        return null
    }

    /**
     * Fallback order is the staff full name, till name, location name, then "Till" only under the
     * no-staff bypass, else null.
     */
    private fun heldSaleOperatorName(): String? {
        staffSessionStore.fullName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        tillConfigStore.tillName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        tillConfigStore.locationName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return if (staffSessionStore.isNoStaffBypass) "Till" else null
    }
}
