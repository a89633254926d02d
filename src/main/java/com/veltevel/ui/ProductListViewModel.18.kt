package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltevel.data.StoredSaleOpenItems
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TableActionTrace
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.repositories.TableServiceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.abs

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    // ---- Concurrency guards ----
    private val paymentMutex = Mutex()
    private var initialLoadDone = false

    /**
     * Ssuuid whose open-tab journal was last loaded from the server while it was the current [_currentTable].
     */
    private var tableJournalLoadedSsuuid: String? = null

    private val _selectedGroup = MutableStateFlow<VenuePrefixGroup?>(null)
    val selectedGroup: StateFlow<VenuePrefixGroup?> = _selectedGroup

    private val _basket = MutableStateFlow<List<BasketItem>>(emptyList())
    val basket: StateFlow<List<BasketItem>> = _basket
    /** Member edit disabled while a saved sale is loading or open tab still needs server items/member. */
    val isMemberSelectionBusy: StateFlow<Boolean> = combine(
        _isLoadingTableItems,
        _isTableJournalLoading,
        _tableJournalReady,
        _currentTable
    ) { loadingSale, tabLoading, journalReady, table ->
        loadingSale || (table != null && (tabLoading || !journalReady))
    }.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    private val _orderDiscount = MutableStateFlow(0.0)
    val orderDiscount: StateFlow<Double> = _orderDiscount

    /** Discount percentage of the open tab as reported by the server; null when the tab has none. */
    private var tableTabDiscountPercent: Double? = null

    /** True while pending lines taken over from the basket still need reconciling with the loaded journal. */
    private var pendingHoistedFromBasket = false

    /** Server that resolved GR names — discount lookup by discountId must use the same server. */
    private var memberDiscountReapplyStoreUrl: String? = null

    /** Member discount applied — UI derives discount amounts when displaying. */
    private val _memberDiscountPercent = MutableStateFlow(0.0)
    val memberDiscountPercent: StateFlow<Double> = _memberDiscountPercent

    /**
     * Takes the larger of the order and member percentages rather than adding them, so an order 10
     * and a member 15 give 15.
     */
    val discount: Double get() = _orderDiscount.value.coerceAtLeast(_memberDiscountPercent.value)

    val borderlinePendingItem = MutableStateFlow<Product?>(null)

    val configuratorQueue = MutableStateFlow<List<BasketItem>>(emptyList())

    val showPriceChangeWarning = MutableStateFlow(false)
    val showEmptyBasketWarning = MutableStateFlow(false)
    val showBorderlineAlert = MutableStateFlow(false)
    val showDiscountPicker = MutableStateFlow(false)
    val showPinPad = MutableStateFlow(false)
    val showConfirmMemberChange = MutableStateFlow(false)
    val showRemoveItemPicker = MutableStateFlow(false)
    /** True when lines exist on the open bar tab (server journal) but local `_basket` may not mirror them (open bar / table). */
    private val _memberBasketMayHaveJournalLines = MutableStateFlow(false)
    val memberBasketMayHaveJournalLines: StateFlow<Boolean> = _memberBasketMayHaveJournalLines

    val pendingMemberAction = MutableStateFlow<String?>(null)
    val pendingMemberId = MutableStateFlow<String?>(null)
    val pendingMemberName = MutableStateFlow<String?>(null)
    val pendingMemberTier = MutableStateFlow<String?>(null)
    val pendingDiscountId = MutableStateFlow<String?>(null)
    val pendingDiscountPercent = MutableStateFlow(0.0)
    val pendingAuthManagerId = MutableStateFlow<String?>(null)
    val pendingAuthManagerName = MutableStateFlow<String?>(null)
    val pendingAuthManagerDisplay = MutableStateFlow<String?>(null)

    /** Stored-sale open items from server. */
    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())
    val serverTableItems: StateFlow<List<BasketItem>> = _serverTableItems
    /** True only while fetching stored-sale items from API (not when no table is selected). */
    private val _isLoadingTableItems = MutableStateFlow(false)
    val isLoadingTableItems: StateFlow<Boolean> = _isLoadingTableItems
    /** Bumps each time we refresh the open-tab journal from the server (used to force totals UI to resync). */
    private val _journalRevision = MutableStateFlow(0L)
    private var tableIsOwnedSale: Boolean = false

    /** Local items added while a table is selected but not yet acknowledged by backend. */
    private val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())
    val pendingItems: StateFlow<List<BasketItem>> = _pendingItems

    /**
     * True from when we start refreshing the tab from the server until [applyStoredSaleResponse] completes for that ssuuid.
     * Covers the first instant after recall (before [tableJournalLoadedSsuuid] is set) so partial local baskets cannot save a bad suspend.
     */
    private val _isTableJournalLoading = MutableStateFlow(false)
    val isTableJournalLoading: StateFlow<Boolean> = _isTableJournalLoading

    /**
     * True after a GET has loaded journal lines for the currently selected table ssuuid.
     * [StoredSaleOpenItems.isJournalLinesEmpty] cannot alone prove a new tab is fully empty.
     */
    private val _tableJournalReady = MutableStateFlow(false)
    val tableJournalReady: StateFlow<Boolean> = _tableJournalReady

    // ---- Derived StateFlows — single source of truth for totals (public so Setup fallback can use) ----
    private val _serverRecordedTotal = MutableStateFlow(0.0)

    val tillConfigStore = TillConfigStore(application)
    private val _realGroups = MutableStateFlow<List<VenuePrefixGroup>>(emptyList())
    /** Cached table rows from repository; empty when no venue selected or no cache. */
    val tableList: StateFlow<List<App5StoredSale>> = tableRepo.getOpenTablesFlow(null, null)
        .map { it }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // --- Members: cached for gift card lookup (member-as-product). Never blocks app start; sync only when venueId available. ---
    private val _recentMembersRaw = MutableStateFlow<List<Member>>(emptyList())
    private val _memberSearch = MutableStateFlow("")

    // --- App3 Gift Card: look up full data when card is scanned (no add logic; add from member detail with PIN). ---
    private val _giftCardDetail = MutableStateFlow<GiftCardDetail?>(null)
    private val _giftCardLookupLoading = MutableStateFlow(false)
    /** Show read-only gift card detail (balance, vouchers, transactions). Open from member detail. */
    val showGiftCardDetail: StateFlow<Boolean> = _showGiftCardDetail
    /** Gift card detail payload for scan-result dialog. Null while loading or when lookup failed. */
    val giftCardDetail: StateFlow<GiftCardDetail?> = _giftCardDetail
    /** True while looking up the gift card after scan. */
    val giftCardLookupLoading: StateFlow<Boolean> = _giftCardLookupLoading
    private val _giftCardLookupError = MutableStateFlow<String?>(null)
    /** Error message when gift card lookup failed (show in scan-result dialog). */
    val giftCardLookupError: StateFlow<String?> = _giftCardLookupError
    private val _recalledTableSsuuid = MutableStateFlow<String?>(null)
    val recalledTableSsuuid: StateFlow<String?> = _recalledTableSsuuid
    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null) // ssuuid to name
    val currentTable: StateFlow<Pair<String, String>?> = _currentTable
    private val _currentTableTotal = MutableStateFlow<Double>(0.0)
    /**
     * This is null while no table is selected, even though the underlying total keeps its last
     * value.
     */
    val currentTableTotal: StateFlow<Double?> = combine(_currentTableTotal, _currentTable) { total, table ->
        if (table == null) null else total
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Applies a stored-sale response: parses the open lines, updates the current table's journal and totals
     * when [ssuuid] is the selected table, and optionally reconciles the cached table summary.
     */
    private suspend fun applyStoredSaleResponse(
        ssuuid: String,
        data: JSONObject,
        cachedQty: Int?,
        reconcileSummary: Boolean = true,
        traceLoadFromServer: Boolean = false
    ): TableJournalLoadResult {
        // A missing percentage counts as 0, and values outside 0..100 are clamped.
        val discountPercent = data.optDouble("discount_percentage", 0.0).coerceIn(0.0, 100.0)
        var items = parseStoredSaleItems(data)
        if (discountPercent > 0.0) {
            items = applyPercentageDiscountToBasketLines(items, discountPercent)
        }
        val serverItemQty = journalItemQtyCount(items)
        val serverTotal = data.optDouble("total", 0.0).coerceAtLeast(0.0)
        val journalTotal = items.sumOf { it.lineTotal }.coerceAtLeast(0.0)
        // Prefer the server's total; fall back to the sum of the parsed lines when it is missing.
        val balance = serverTotal.takeIf { it > 0.001 } ?: journalTotal
        // A gap over 0.05 between the server total and the line sum is only logged. The balance
        // still prefers the server total.
        if (serverTotal > 0.001 && abs(serverTotal - journalTotal) > 0.05) {
            ComponentLogger.log(
                getApplication<Application>(),
                ComponentLogger.Component.TableSync,
                "TABLE_TOTAL_PARSE_MISMATCH ssuuid=$ssuuid serverTotal=$serverTotal journalTotal=$journalTotal"
            )
        }
        val cachedItemQty = cachedQty ?: 0
        // A null or zero cached quantity skips the comparison, since there is nothing to compare
        // against.
        if (cachedItemQty > 0 && cachedItemQty != serverItemQty) {
            ComponentLogger.log(
                getApplication<Application>(),
                ComponentLogger.Component.TableSync,
                "TABLE_RECALL_QTY_MISMATCH ssuuid=$ssuuid cachedItemQty=$cachedItemQty serverItemQty=$serverItemQty"
            )
        }
        // A response for a table other than the selected one leaves the current journal, totals
        // and member untouched. It can still reconcile that table's cached summary.
        val isCurrentTable = _currentTable.value?.first == ssuuid
        if (isCurrentTable) {
            tableTabDiscountPercent = if (discountPercent > 0.0) discountPercent else null
            _serverTableItems.value = items
            // `_serverTableItems` must be set first, because both steps compare pending lines
            // against it. The consolidate step is a no-op unless the pending lines were hoisted
            // from the basket.
            consolidateHoistedPendingAfterTableLoad()
            dropPendingOverlappingServer()
            val pendingTotal = _pendingItems.value.sumOf { it.lineTotal }
            // Pending lines are not yet on the server balance, so they are added on top. For
            // example, balance 30.00 plus pending 4.50 shows 34.50.
            _currentTableTotal.value = balance + pendingTotal
            // The journal is marked ready only after items, pending lines and the total are in
            // place, so member selection stays busy until then.
            _tableJournalReady.value = true
            tableJournalLoadedSsuuid = ssuuid
            if (traceLoadFromServer) {
                TableActionTrace.trace(
                    getApplication<Application>(),
                    "LOAD_TABLE_FROM_SERVER",
                    "ssuuid=$ssuuid qty=$serverItemQty balance=${"%.2f".format(balance)} lines=${items.size}"
                )
            }
            // The member is taken from the server only for the selected table.
            applyStoredSaleMemberFromServer(data)
        }
        val venueId = tillConfigStore.venueId?.trim().orEmpty()
        // The summary is reconciled only when a venue is configured.
        if (reconcileSummary && venueId.isNotEmpty()) {
            val tableName = if (isCurrentTable) {
                _currentTable.value?.second ?: ""
            } else {
                tableRepo.getCachedOpenTables(venueId).firstOrNull { it.ssuuid == ssuuid }?.name
            }
            reconcileTableSummaryInBackground(
                ssuuid,
                tableName?.takeIf { it.isNotBlank() } ?: "Table",
                balance,
                serverItemQty
            )
        }
        // `registeredItemQty` is the cached quantity, which is 0 when none was given.
        return TableJournalLoadResult(true, cachedItemQty, serverItemQty)
    }

    /**
     * Runs the refresh on the IO dispatcher, so callers may use it from the main thread.
     */
    suspend fun loadTableItemsIntoBasket(ssuuid: String): TableJournalLoadResult = withContext(Dispatchers.IO) {
        refreshOpenTabFromServer(ssuuid, traceLoadFromServer = true, silent = false)
    }

    private fun consolidateHoistedPendingAfterTableLoad() {
        // The pending lines are trimmed against the server only once per hoist, because the flag
        // is cleared after the trim.
        if (!pendingHoistedFromBasket) {
            return
        }
        dropPendingOverlappingServer()
        pendingHoistedFromBasket = false
    }

    private fun parseStoredSaleItems(data: JSONObject): List<BasketItem> =
        StoredSaleOpenItems.collectOpenLineObjects(data).mapNotNull { parseLineItem(it) }

    /** Applies [toAdd] onto a copy of [base] and keeps only lines with a positive quantity. */
    private fun mergeTabLinesInto(base: List<BasketItem>, toAdd: List<BasketItem>): List<BasketItem> {
        // With nothing to add, `base` is returned as given, so it is not filtered for non-positive
        // quantities.
        if (toAdd.isEmpty()) {
            return base
        }
        val merged = base.toMutableList()
        for (line in toAdd) {
            applyTabAddAdjustment(merged, line)
        }
        // Lines brought to zero or below by the adjustments are removed.
        return merged.filter { it.quantity > 0 }
    }

    /**
     * Every line comes out with a negative quantity, even one that was already negative.
     * Zero-quantity lines are dropped.
     */
    private fun negateLinesForStoredSaleRemoval(lines: List<BasketItem>): List<BasketItem> =
        lines.mapNotNull { item ->
            val qty = abs(item.quantity)
            if (qty == 0) {
                null
            } else {
                // The discount is negated along with the quantity and rounded to cents.
                val ratio = qty.toDouble() / abs(item.quantity).coerceAtLeast(1)
                item.copy(
                    quantity = -qty,
                    discountAmount = -(Math.rint(item.discountAmount * ratio * 100) / 100.0)
                )
            }
        }

    private fun dropPendingOverlappingServer() {
        dropPendingExactDuplicatesOfServer()
    }

    private fun dropPendingExactDuplicatesOfServer() {
        val server = _serverTableItems.value
        // Nothing is compared while either list is empty.
        if (server.isNotEmpty() && _pendingItems.value.isNotEmpty()) {
            val remaining = pendingNotAlreadyOnServerJournal(server, _pendingItems.value)
            // The member discount is reapplied only when at least one pending line was dropped.
            if (remaining.size != _pendingItems.value.size) {
                _pendingItems.value = remaining
                reapplyMemberDiscountAfterBasketChange()
            }
        }
    }

    /**
     * Unit prices within 0.02 count as equal, so 2.50 and 2.51 match. The quantity and
     * configurator selections must match exactly.
     */
    private fun pendingLineExactlyMatches(line: BasketItem, other: BasketItem): Boolean =
        tabLineMatchKey(line) == tabLineMatchKey(other) &&
            line.quantity == other.quantity &&
            abs(line.unitPrice - other.unitPrice) < 0.02 &&
            line.configuratorSelections == other.configuratorSelections

    /** Pending lines that still need adding to the tab once what the server journal already holds is taken into account. */
    private fun netPendingTabAddLines(serverItems: List<BasketItem>, pending: List<BasketItem>): List<BasketItem> {
        if (pending.isEmpty()) {
            return emptyList()
        }
        val notOnServer = pendingNotAlreadyOnServerJournal(serverItems, pending)
        val additions = ArrayList<BasketItem>()
        val projected = serverItems.toMutableList()
        for (line in notOnServer) {
            // Lines with configurator selections are added whole and never netted against the
            // server journal.
            if (line.configuratorSelections.isNotEmpty()) {
                additions.add(line)
                continue
            }
            // `projected` grows with each addition, so two pending lines for the same plain item
            // cannot both be covered by the same server quantity. For example, server 2 with
            // pending 3 adds 1.
            val shortfall = pendingLineShortfall(projected, line)
            if (shortfall > 0) {
                val addition = line.copy(quantity = shortfall)
                additions.add(addition)
                applyTabAddAdjustment(projected, addition)
            }
        }
        // Merging folds additions for the same line into one and drops any that end up
        // non-positive.
        return mergeTabLinesInto(emptyList(), additions)
    }

    /** Quantity of [line] not yet covered by matching plain lines in [basket]. */
    private fun pendingLineShortfall(basket: List<BasketItem>, line: BasketItem): Int {
        // Configured lines are never treated as already covered.
        if (line.configuratorSelections.isNotEmpty()) {
            return line.quantity
        }
        val key = plainTabLineKey(line)
        val alreadyThere = basket.filter { item ->
            item.configuratorSelections.isEmpty() &&
                plainTabLineKey(item) == key &&
                abs(item.unitPrice - line.unitPrice) < 0.02
        }.sumOf { it.quantity }
        // The result is never negative. A pending 3 against 5 already present gives 0.
        return (line.quantity - alreadyThere).coerceAtLeast(0)
    }

    private fun subtractMovedLinesFromBasket(basket: MutableList<BasketItem>, moved: List<BasketItem>) {
        for (line in moved) {
            // The quantity is forced negative whatever its sign, so each moved line is always
            // removed from the basket.
            applyTabAddAdjustment(basket, line.copy(quantity = -abs(line.quantity)))
        }
    }

    data class TableJournalLoadResult(
        val journalReady: Boolean,
        val registeredItemQty: Int,
        val journalItemQty: Int,
        val fromCache: Boolean = false,
        val loadFailed: Boolean = false
    )

}
