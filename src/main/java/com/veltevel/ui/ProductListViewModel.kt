/*
 * Runs the till's product grid and basket screen. It turns Room DAOs and sync API calls into
 * private MutableStateFlows, and combines those into read-only flows and LiveData that the UI
 * collects. A sale is either a walk-in basket or an open table tab. A tab is made of server
 * journal lines, local pending adds and queued voids, and most table methods read and write these
 * lists together. Member, voucher and order price-level pricing rewrite line prices and discounts
 * in place. Sales, tab saves, splits and audits are all stored as local Transaction rows that
 * upload workers send on. Table work has a required order: setCurrentTable, then a journal load
 * that sets tableJournalLoadedSsuuid, and only then may saves and voids run.
 */
package com.veltevel.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.veltevel.compliance.journal.ElectronicJournalService
import com.veltevel.compliance.journal.SyncPriority
import com.veltevel.compliance.tables.TableBillPrinter
import com.veltevel.data.StoredSaleOpenItems
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.api.HeldSaleApi
import com.veltevel.data.api.StaffUser
import com.veltevel.data.api.TillConfigApi
import com.veltevel.data.api.TransactionLineFields
import com.veltevel.data.api.TransactionLinePayload
import com.veltevel.data.castlepay.CastlePayServiceHelper
import com.veltevel.data.configurator.cleanCatalogLabel
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.ConfiguratorSelection
import com.veltevel.data.entities.Department
import com.veltevel.data.entities.DepartmentGroup
import com.veltevel.data.entities.PendingKitchenPrint
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.ProductGroup
import com.veltevel.data.entities.SellingVariation
import com.veltevel.data.entities.Transaction
import com.veltevel.data.entities.displayLabel
import com.veltevel.data.entities.readConfiguratorSelections
import com.veltevel.data.entities.withLineMessage
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.ComponentLogger.Component
import com.veltevel.data.log.TableActionTrace
import com.veltevel.data.log.TillToast
import com.veltevel.data.membership.AttachedMember
import com.veltevel.data.membership.Member
import com.veltevel.data.membership.MembershipPlan
import com.veltevel.data.membership.MembershipValidator
import com.veltevel.data.membership.isValidMemberCatalogId
import com.veltevel.data.network.SyncConnectivity
import com.veltevel.data.prefs.ElinaConfigStore
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TableSyncSinceStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.prefs.TrainingModeStore
import com.veltevel.data.repositories.ProductRepository
import com.veltevel.data.repositories.TableServiceRepository
import com.veltevel.data.sync.HazeSyncService
import com.veltevel.data.sync.KitchenPrintWorker
import com.veltevel.data.sync.LocationResolutionContext
import com.veltevel.data.sync.PriceLevelRef
import com.veltevel.data.sync.ProductLocationResolver
import com.veltevel.data.sync.TillConfigPrinterSync
import com.veltevel.data.sync.TransactionSyncUploader
import com.veltevel.data.sync.TransactionUploadWorker
import com.veltevel.data.vouchers.AppliedVoucher
import com.veltevel.data.vouchers.Voucher
import com.veltevel.data.vouchers.VoucherDiscountMath
import com.veltevel.data.vouchers.VoucherTxnLines
import com.veltevel.data.vouchers.VoucherType
import com.veltevel.data.vouchers.VoucherValidator
import com.veltevel.localapi.TillLocalTunnelSync
import com.veltevel.postsale.PendingSaleRecord
import com.veltevel.print.SortingPrintOrder
import com.veltevel.print.SunmiInnerPrinter
import com.veltevel.ui.keymap.KeyMapActionType
import com.veltevel.ui.keymap.KeyMapButton
import com.veltevel.ui.keymap.KeyMapController
import com.veltevel.ui.keymap.KeyMapGridCell
import com.veltevel.ui.keymap.KeyMapGroupResolver
import com.veltevel.ui.keymap.KeyMapLabelResolver
import com.veltevel.ui.keymap.KeyMapNavFrame
import java.util.Locale
import java.util.UUID
import kotlin.Pair
import kotlin.collections.first
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Name + badge (e.g. a first name + "Staff") for serial numbers, warranty, and journal lines when the
 * logged-in account row has a display name — staff first name or full name; else till display name.
 * Location name is never used here.
 */
data class ProductListStaffAttribution(
    val userLabel: String? = null,
    val userRole: String? = null
)

/**
 * Row in the table merge partner picker: open server ticket or walk-in basket visit/sale.
 */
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

/**
 * View model for the product list and basket.
 *
 * State lives in private mutable flows, each with a read-only view beside it. A StateFlow only
 * emits when the new value differs by equals(), so setting an equal value does not notify
 * collectors.
 */
class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Room singleton that every DAO below comes from, including the flows behind the
     * pending-upload count and the unprinted kitchen job count. It is internal so the helper task
     * classes at the end of the file can build sync services on the same database.
     */
    internal val db = AppDatabase.getInstance(application)

    /**
     * Product and group reads go through this repository. It is internal because the flow handler
     * classes below call its group and product flows with this view model as their only link.
     */
    internal val repository = ProductRepository(db)

    /**
     * Holds the synced till configuration: venue, price levels, printers, key maps and feature
     * flags. Pricing and feature getters read it on every call, so a new config applies on the
     * next read without rebuilding any flow.
     */
    internal val tillConfigStore = TillConfigStore(application)

    /**
     * Base URL and token for the sync API. Each network method reads them again, so credentials
     * changed by setSyncCredentials apply to the next call.
     */
    private val tokenStore = SyncTokenStore(application)

    /**
     * Till id that is sent with every sync client config. Several calls stop early when it is null
     * or blank.
     */
    private val tillIdStore = TillIdStore(application)

    /**
     * Logged-in staff session. Its userId is stamped on every saved Transaction and identifies the
     * operator for held sales.
     */
    private val staffSessionStore = StaffSessionStore(application)

    /**
     * Lazy, so it is only built when tableRepo is first touched.
     */
    private val tableSyncSinceStore by lazy { TableSyncSinceStore(application) }

    /**
     * Receives the three optional credential fields from a till config fetch. Each field is only
     * overwritten when the fetched value is non-null.
     */
    private val elinaConfigStore = ElinaConfigStore(application)

    /** Per-order price level override; starts with no override. */
    private val _orderPriceLevelOverride = MutableStateFlow(OrderPriceLevelOverride())

    /** True while the next completed sale should be recorded as a refund/return. */
    private val _returnModeNextSale = MutableStateFlow(false)

    /**
     * Read-only view of the return flag. saveTransaction turns it off after a paid sale or return,
     * so return mode lasts for one completed sale.
     */
    val returnModeNextSale: StateFlow<Boolean> = _returnModeNextSale.asStateFlow()

    /** Member attached to the current sale, or null. */
    private val _attachedMember = MutableStateFlow<AttachedMember?>(null)

    /**
     * Set by attachResolvedMember and applyLightweightStoredSaleMember. The clear helpers null it;
     * saveTransaction also drops it after a paid sale.
     */
    val attachedMember: StateFlow<AttachedMember?> = _attachedMember.asStateFlow()

    /** Cached membership plans; refreshed at startup. */
    private var cachedMembershipPlans: List<MembershipPlan> = emptyList()

    /** Voucher applied to the current sale, or null. */
    private val _appliedVoucher = MutableStateFlow<AppliedVoucher?>(null)

    /**
     * Read-only view; the voucher is cleared after each saved transaction.
     */
    val appliedVoucher: StateFlow<AppliedVoucher?> = _appliedVoucher.asStateFlow()

    /** Selected master product group id; parent groups are loaded under it. */
    private val _selectedMasterGroupId = MutableStateFlow<String?>(null)

    /**
     * Changing the master id restarts the parent-group flow and resets the parent and leaf
     * selections through setSelectedMasterGroup.
     */
    val selectedMasterGroupId: StateFlow<String?> = _selectedMasterGroupId.asStateFlow()

    /** Active parent group; leaf groups are loaded under it. */
    private val _selectedParentGroupId = MutableStateFlow<String?>(null)

    /**
     * Read-only view of the parent selection; the leaf group flow is keyed on it.
     */
    val selectedParentGroupId: StateFlow<String?> = _selectedParentGroupId.asStateFlow()

    /** Active tab within the selected parent. */
    private val _selectedLeafGroupId = MutableStateFlow<String?>(null)

    /**
     * Read-only view; the leaf id is the third part of the triple that picks the grid's products.
     */
    val selectedLeafGroupId: StateFlow<String?> = _selectedLeafGroupId.asStateFlow()

    /**
     * Collected by LiveData only while observed.
     */
    val masterProductGroups: LiveData<List<ProductGroup>> = repository.getMasterProductGroupsFlow().asLiveData()

    /** Parent groups under [selectedMasterGroupId]. */
    val parentProductGroupsForMaster: LiveData<List<ProductGroup>> = _selectedMasterGroupId
        .transformLatest<Any?, Any?>(FlatMapParentGroups(this))
        .map {
            // The flow handlers are typed Any? to Any?, so this cast restores the list type that
            // the repository flow actually emits.
            @Suppress("UNCHECKED_CAST")
            it as List<ProductGroup>
        }.asLiveData()

    /**
     * Leaf groups are re-queried through transformLatest each time the parent selection changes,
     * and an older query is cancelled.
     */
    val leafProductGroupsForParent: LiveData<List<ProductGroup>> = _selectedParentGroupId
        .transformLatest<Any?, Any?>(FlatMapLeafGroups(this))
        .map {
            // Same cast as for the parent groups; the handler emits the repository's
            // List<ProductGroup> unchanged.
            @Suppress("UNCHECKED_CAST")
            it as List<ProductGroup>
        }.asLiveData()

    /** Basket lines used when no table is open. */
    internal val _basketItems = MutableStateFlow<List<BasketItem>>(emptyList())

    /**
     * Only meaningful when no table is open. setCurrentTable moves any lines here into the table's
     * pending list.
     */
    val basketItems: StateFlow<List<BasketItem>> = _basketItems.asStateFlow()

    /** Server-side lines of the open table. */
    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())

    /** Lines added to the open table that are not yet on the server. */
    internal val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())

    /** Tab void lines awaiting the server. */
    private val _pendingTabVoids = MutableStateFlow<List<BasketItem>>(emptyList())

    /** Whether the table journal can be used; starts true. */
    private val _tableJournalReady = MutableStateFlow(true)

    /**
     * Read-only view of whether the open table's journal has been applied.
     */
    val tableJournalReady: StateFlow<Boolean> = _tableJournalReady.asStateFlow()

    /** True when the device believes it has connectivity. */
    private val _deviceOnline = MutableStateFlow(true)

    /** True when the backend sync endpoint is reachable. */
    private val _syncApiReachable = MutableStateFlow(true)

    /** Set when opening a table hits a network failure. */
    private val _tableOpenNetworkUncertain = MutableStateFlow(false)

    /**
     * Reactive "Not Online" banner state.
     *
     * True if any of:
     *   • the device has no network,
     *   • the sync API is unreachable,
     *   • the previous table-open hit a network failure (`tableOpenNetworkUncertain`),
     *   • one or more transactions are queued for upload to the sync API.
     */
    val syncNetworkWarningVisible: StateFlow<Boolean> = combine(
        _deviceOnline,
        _syncApiReachable,
        _tableOpenNetworkUncertain,
        db.transactionDao().getPendingUploadCountFlow()
    ) { online, api, uncertain, pending ->
        !online || !api || uncertain || pending > 0
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), initialValue = false)

    /** Currently open table, or null when selling without a table. */
    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)

    /**
     * The pair holds the stored-sale id (ssuuid) first and the table's display name second, as the
     * destructuring in the transfer and merge methods shows.
     */
    val currentTable: StateFlow<Pair<String, String>?> = _currentTable.asStateFlow()

    /** [currentTable] as LiveData. */
    val currentTableLiveData: androidx.lifecycle.LiveData<Pair<String, String>?> = _currentTable.asLiveData()

    /** null = loading/unknown, non-null = current open-table bill total. */
    private val _currentTableTotal = MutableStateFlow<Double?>(null)

    /**
     * Set from the caller's total in setCurrentTable, then recomputed from the journal after
     * loads, saves and voids.
     */
    val currentTableTotal: StateFlow<Double?> = _currentTableTotal.asStateFlow()

    /** Quantity for the next product add; starts at 1. */
    private val _pendingAddQuantity = MutableStateFlow(1)

    /**
     * Read-only view of the quantity the next product tap will add.
     */
    val pendingAddQuantity: StateFlow<Int> = _pendingAddQuantity.asStateFlow()

    /**
     * Lazy, so the table repository and its sync-since store are only built once a table feature
     * is used.
     */
    internal val tableRepo by lazy {
        // Shares this view model's token, till-id and sync-since stores, so the table repository
        // uses the same credentials as the rest of the class.
        TableServiceRepository(getApplication(), tokenStore, tillIdStore, tableSyncSinceStore)
    }

    /** Table-split item selection mode. */
    private val _tableSplitItemMode = MutableStateFlow(false)

    /**
     * While true, taps on table lines pick lines for a split instead of acting on them.
     */
    val tableSplitItemMode: StateFlow<Boolean> = _tableSplitItemMode.asStateFlow()

    /**
     * Display indices picked for a split: server lines first, then pending lines offset by the
     * server count.
     */
    private val _tableSplitSelectedIndices = MutableStateFlow<Set<Int>>(emptySet())

    /**
     * Read-only view of the picked split indices.
     */
    val tableSplitSelectedIndices: StateFlow<Set<Int>> = _tableSplitSelectedIndices.asStateFlow()

    /** Resolved split lines by basket index. */
    private val _tableSplitResolvedItems = MutableStateFlow<Map<Int, BasketItem>>(emptyMap())

    /**
     * Read-only view of the resolved split lines, keyed by display index.
     */
    val tableSplitResolvedItems: StateFlow<Map<Int, BasketItem>> = _tableSplitResolvedItems.asStateFlow()

    /** Serializes table-split item payments. */
    private val tableSplitPayMutex = Mutex()

    /** Split bucket names reserved on this device and not yet closed. */
    private val reservedSplitChildNames: MutableSet<String> = mutableSetOf()

    /** Basket lines tagged as server or pending. */
    val basketDisplayItems: StateFlow<List<BasketDisplayItem>> = combine(
        _currentTable,
        _basketItems,
        _serverTableItems,
        _pendingItems
    ) { table, active, server, pending ->
        if (table != null) {
            // Pending lines already echoed back by the server journal are hidden, so a line saved
            // just before a journal refresh is not shown twice.
            val pendingFiltered = pendingNotAlreadyOnServerJournal(server, pending)
            // Server lines come first and pending lines after them. Methods such as
            // removeBasketItemAt and voidServerTableLineAt rely on this: a display index below
            // server.size is a server line, and one above it is a pending line at index minus
            // server.size.
            server.map { BasketDisplayItem(it, false) } +
                pendingFiltered.map { BasketDisplayItem(it, true) }
        } else {
            // With no table open every line is shown as a plain basket line, never as pending.
            active.map { BasketDisplayItem(it, false) }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Starts at 1 rather than null, so the UI treats the catalog as non-empty until the DAO's
     * first count arrives. The init collector then stores the count, or null when it is zero.
     */
    internal val _productCount = MutableStateFlow<Int?>(1)

    /**
     * Emits the number of active products; null when there are none.
     */
    val productCount: StateFlow<Int?> = _productCount.asStateFlow()

    /** [productCount] as LiveData. */
    val productCountLiveData: androidx.lifecycle.LiveData<Int?> = _productCount.asLiveData()

    /**
     * Holds wall-clock millis. Setting it to a new value is what makes tillConfigEpoch emit.
     */
    private val _tillConfigEpoch = MutableStateFlow(0L)

    /**
     * Emits after init's [TillConfigApi.fetchConfig] attempt completes (success, cached fallback, or failure).
     */
    val tillConfigEpoch: androidx.lifecycle.LiveData<Long> = _tillConfigEpoch.asLiveData()

    /** Count of unprinted kitchen print jobs; 0 when the count cannot be read. */
    val unprintedPrintJobCount: StateFlow<Int> = try {
        // Built in a try block: if creating the DAO flow throws, the fallback below keeps the
        // counter at a constant 0 instead of failing construction.
        db.pendingKitchenPrintDao().getUnprintedCountFlow()
            .flowOn(Dispatchers.IO)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    } catch (_: Throwable) {
        // Fallback used only when building the unprinted-count flow threw; it never changes.
        MutableStateFlow(0)
    }

    /**
     * Products for the selected master/parent/leaf groups, with the order price level override
     * applied.
     */
    private val productsWithGroupDividersEnrichedFlow: Flow<List<ProductListItemWithPriceAndQty>> = combine(
        _selectedMasterGroupId,
        _selectedParentGroupId,
        _selectedLeafGroupId
    ) { masterId, parentId, leafId ->
        Triple(masterId, parentId, leafId)
    }
        .distinctUntilChanged()
        .transformLatest<Any?, Any?>(FlatMapGroupDividers(this))
        .combine(_orderPriceLevelOverride) { list, override ->
            @Suppress("UNCHECKED_CAST")
            groupDividersEnrichedTransform(list as List<ProductListItem>, override)
        }
        .transformLatest<Any?, Any?>(FlatMapEnrichedGroups(this))
        .map {
            // Final cast back to the grid item type. A new group selection cancels any enrichment
            // still running, because each stage is transformLatest.
            @Suppress("UNCHECKED_CAST")
            it as List<ProductListItemWithPriceAndQty>
        }

    /**
     * Exposes the enriched product flow on the IO dispatcher as LiveData, so the DAO query and
     * pricing run off the main thread while observed.
     */
    val productsWithGroupDividers: LiveData<List<ProductListItemWithPriceAndQty>> =
        productsWithGroupDividersEnrichedFlow
            .flowOn(Dispatchers.IO)
            .asLiveData()

    /** Line quantity per product for product-tile corner counts (async: join happens off main). */
    val basketQtyByProductId: androidx.lifecycle.LiveData<Map<String, Int>> = combine(
        _currentTable,
        _basketItems,
        _serverTableItems,
        _pendingItems
    ) { table, active, server, pending ->
        basketLinesForQty(table, active, server, pending)
            .groupBy { it.productId }
            .mapValues { (_, lines) -> lines.sumOf { it.quantity } }
    }.flowOn(Dispatchers.Default).asLiveData()

    /** Units per product variant for main tile corner counts. */
    val basketQtyByProductVariantId: androidx.lifecycle.LiveData<Map<String, Int>> = combine(
        _currentTable,
        _basketItems,
        _serverTableItems,
        _pendingItems
    ) { table, active, server, pending ->
        basketLinesForQty(table, active, server, pending)
            .mapNotNull { line ->
                val vid = line.variantId?.trim()
                // Lines without a variant id are left out of the per-variant map. For example, two
                // lines of product P, variant V, with quantities 2 and 3 both map to
                // productVariantQtyKey(P, V) and sum to 5.
                if (vid.isNullOrEmpty()) null
                else KeyMapLabelResolver.productVariantQtyKey(line.productId, vid) to line
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, lines) -> lines.sumOf { it.quantity } }
    }.flowOn(Dispatchers.Default).asLiveData()

    /** Revision combined into [tabsRefreshTrigger] so tabs refresh when key maps change. */
    private val _keyMapRevision = MutableStateFlow(0L)

    /**
     * Holds the loaded key map layout, the active tab and the navigation stack.
     * reloadKeyMapsFromStore and the keyMap* methods below drive it.
     */
    val keyMapController = KeyMapController()

    /**
     * Re-emits when the tab group lists, the group selection, the product count or the key map revision change.
     */
    val tabsRefreshTrigger: LiveData<Long> = combine(
        combine(
            combine(
                repository.getMasterProductGroupsFlow(),
                _selectedMasterGroupId.transformLatest<Any?, Any?>(FlatMapParentGroupsAgain(this)).map {
                    // Same cast as in parentProductGroupsForMaster, repeated because this chain
                    // builds its own group flow for the refresh trigger.
                    @Suppress("UNCHECKED_CAST")
                    it as List<ProductGroup>
                },
                _selectedParentGroupId.transformLatest<Any?, Any?>(FlatMapLeafGroupsAgain(this)).map {
                    // Cast for the leaf list in the refresh trigger. Only the fact that a list
                    // changed matters here, not its contents.
                    @Suppress("UNCHECKED_CAST")
                    it as List<ProductGroup>
                },
                TabsRefreshTrigger()::invoke
            ),
            _selectedMasterGroupId,
            _selectedParentGroupId,
            _selectedLeafGroupId,
            productCount,
            ProductListViewModelTabsRefreshTrigger4()
        ),
        _keyMapRevision,
        ProductListViewModelTabsRefreshTrigger5()
    )
        .flowOn(Dispatchers.Default)
        .asLiveData()

    /**
     * Department groups straight from the repository flow.
     */
    val departmentGroups: LiveData<List<DepartmentGroup>> = repository.getDepartmentGroupsFlow().asLiveData()

    /**
     * Departments straight from the repository flow, exposed as LiveData.
     */
    val departments: LiveData<List<Department>> = repository.getDepartmentsFlow().asLiveData()

    /** Latest sync result; null until a sync has run. */
    private val _syncResult = MutableStateFlow<SyncResultWithUploads?>(null)

    /**
     * Set by syncProducts on success or failure, and reset to null by clearSyncResult.
     */
    val syncResult: StateFlow<SyncResultWithUploads?> = _syncResult.asStateFlow()

    /** Number of transactions awaiting upload to the server. */
    val pendingUploadCount: androidx.lifecycle.LiveData<Int> =
        db.transactionDao().getPendingUploadCountFlow().flowOn(Dispatchers.IO).asLiveData()

    /** Open amount display string for the Open Amount func. */
    private val _openAmountDisplay = MutableStateFlow("0")

    /**
     * Read-only view of the numpad text.
     */
    val openAmountDisplay: StateFlow<String> = _openAmountDisplay.asStateFlow()

    /** Optional description for the current transaction. */
    private val _transactionDescription = MutableStateFlow<String?>(null)

    /**
     * saveTransaction and saveSplitTransaction use this when the caller passes no description,
     * then clear it.
     */
    val transactionDescription: StateFlow<String?> = _transactionDescription.asStateFlow()

    /**
     * Percentage applied because of the attached member. A non-null value makes
     * clearAttachedMember strip basket discounts, and it takes precedence over
     * tableTabDiscountPercent when discounts are reapplied.
     */
    private var memberAppliedDiscountPercent: Double? = null

    /**
     * Id, or name when no id resolved, of the price level applied for the member. A non-null value
     * tells the clear paths to drop the order override, and attachResolvedMember to skip its own
     * reprice.
     */
    private var memberAppliedPriceLevelId: String? = null

    /**
     * Percentage recorded on the open tab, from the stored sale's discount_percentage or a
     * percentage discount applied while on a table. It is reapplied to pending lines and to paid
     * settlements, and reset whenever the table changes.
     */
    private var tableTabDiscountPercent: Double? = null

    /**
     * Volatile, because a sale can be staged on one thread and committed from a coroutine on
     * another. commitStagedSale takes it and sets it to null before saving.
     */
    @Volatile
    private var stagedSale: PendingSaleRecord? = null

    /**
     * Phone captured before commit. commitStagedSale uses it only when no phone is passed in.
     */
    @Volatile
    private var stagedPhoneForCommit: String? = null

    /**
     * Id of the held sale recalled into the basket. Re-holding deletes the old server copy, and
     * any saved transaction other than cancelled or no_sale finalizes it against the new
     * transaction id.
     */
    @Volatile
    private var recalledHeldSaleId: String? = null

    /**
     * True when setCurrentTable moved walk-in lines into pending. Once the journal loads, any of
     * those lines already on the server are dropped and the flag is reset.
     */
    private var pendingHoistedFromBasket: Boolean = false

    /**
     * Only one split payment can be in progress: beginTableSplitPayment refuses while this is set,
     * and completePendingTableSplitPay takes it under the split mutex.
     */
    private var pendingTableSplitPay: PendingTableSplitPay? = null

    /**
     * Sequence number of the last electronic journal entry written by appendElectronicJournal. It
     * is null when the append failed or returned no entry.
     */
    @Volatile private var lastJournalSequenceNumber: Long? = null

    /**
     * Tab pending lines as they were before the first removal. If removals empty the list, this
     * copy is saved as a cancelled audit; any add resets it.
     */
    private var pendingTabAbandonSnapshot: List<BasketItem>? = null

    /**
     * Walk-in equivalent of pendingTabAbandonSnapshot, used by removeFromBasket and
     * removeBasketItemAt.
     */
    private var walkInBasketAbandonSnapshot: List<BasketItem>? = null

    /**
     * Ssuuid whose journal has been applied, by a server load or the offline fallback.
     * addBasketToTable and voidServerTableLineAt refuse to act unless it equals the current
     * table's ssuuid.
     */
    private var tableJournalLoadedSsuuid: String? = null

    /**
     * The items to show and charge against. On a table tab this is what's already on the tab
     * (`_serverTableItems`) plus the pending lines not yet on the server journal. On a normal
     * (non-table) sale it's just the basket.
     */
    val itemsForPayment: List<BasketItem>
        get() = if (_currentTable.value != null) {
            // Snapshot of the server lines, taken once so the filter below compares against the
            // same list it returns.
            val server = _serverTableItems.value
            // For example, server lines [Cola x2] with pending [Cola x2, Tea x1] give [Cola x2,
            // Tea x1], because the pending Cola is already covered by the server.
            server + pendingNotAlreadyOnServerJournal(server, _pendingItems.value)
        } else {
            // Walk-in: the basket as is, including negative return lines.
            _basketItems.value
        }

    // ---- Concurrency guards ----
    private val paymentMutex = Mutex()

    private var initialLoadDone = false

    private val _basket = MutableStateFlow<List<BasketItem>>(emptyList())

    val basket: StateFlow<List<BasketItem>> = _basket

    private val _orderDiscount = MutableStateFlow(0.0)

    val orderDiscount: StateFlow<Double> = _orderDiscount

    /** Server that resolved GR names — discount lookup by discountId must use the same server. */
    private var memberDiscountReapplyStoreUrl: String? = null

    /** Member discount applied — UI derives discount amounts when displaying. */
    private val _memberDiscountPercent = MutableStateFlow(0.0)

    val memberDiscountPercent: StateFlow<Double> = _memberDiscountPercent

    /**
     * The larger of the two percentages is used. For example, an order discount of 5.0 and a
     * member discount of 10.0 give 10.0.
     */
    val discount: Double get() = _orderDiscount.value.coerceAtLeast(_memberDiscountPercent.value)

    /**
     * The dialog flags and pending-member fields from here down are public and mutable, so screens
     * set and reset them directly.
     */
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

    /**
     * Read-only view of the journal-lines flag.
     */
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

    /**
     * Read-only view of the server journal lines of the open table.
     */
    val serverTableItems: StateFlow<List<BasketItem>> = _serverTableItems

    /** True only while fetching stored-sale items from API (not when no table is selected). */
    private val _isLoadingTableItems = MutableStateFlow(false)

    /**
     * Read-only view of the stored-sale loading flag.
     */
    val isLoadingTableItems: StateFlow<Boolean> = _isLoadingTableItems

    /** Bumps each time we refresh the open-tab journal from the server (used to force totals UI to resync). */
    private val _journalRevision = MutableStateFlow(0L)

    private var tableIsOwnedSale: Boolean = false

    /**
     * Read-only view of the open tab's unsaved adds.
     */
    val pendingItems: StateFlow<List<BasketItem>> = _pendingItems

    /**
     * True from when we start refreshing the tab from the server until [applyStoredSaleResponse] completes for that ssuuid.
     * Covers the first instant after recall (before [tableJournalLoadedSsuuid] is set) so partial local baskets cannot save a bad suspend.
     */
    private val _isTableJournalLoading = MutableStateFlow(false)

    /**
     * Read-only view of the journal-loading flag.
     */
    val isTableJournalLoading: StateFlow<Boolean> = _isTableJournalLoading

    /** Member edit disabled while a saved sale is loading or open tab still needs server items/member. */
    val isMemberSelectionBusy: StateFlow<Boolean> = combine(
        _isLoadingTableItems,
        _isTableJournalLoading,
        _tableJournalReady,
        _currentTable
    ) { loadingSale, tabLoading, journalReady, table ->
        loadingSale || (table != null && (tabLoading || !journalReady))
    }.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    // ---- Derived StateFlows — single source of truth for totals (public so Setup fallback can use) ----
    private val _serverRecordedTotal = MutableStateFlow(0.0)

    // --- Members: cached for gift card lookup (member-as-product). Never blocks app start; sync only when venueId available. ---
    private val _recentMembersRaw = MutableStateFlow<List<Member>>(emptyList())

    /**
     * Member search text; no method in this file reads it.
     */
    private val _memberSearch = MutableStateFlow("")

    /**
     * Private backing for giftCardLookupLoading.
     */
    private val _giftCardLookupLoading = MutableStateFlow(false)

    /** True while looking up the gift card after scan. */
    val giftCardLookupLoading: StateFlow<Boolean> = _giftCardLookupLoading

    /**
     * Private backing for giftCardLookupError.
     */
    private val _giftCardLookupError = MutableStateFlow<String?>(null)

    /** Error message when gift card lookup failed (show in scan-result dialog). */
    val giftCardLookupError: StateFlow<String?> = _giftCardLookupError

    private val _recalledTableSsuuid = MutableStateFlow<String?>(null)

    /**
     * Read-only view of the recalled table id.
     */
    val recalledTableSsuuid: StateFlow<String?> = _recalledTableSsuuid

    /**
     * Getters read the till config store on every access, so a config sync changes them without
     * any flow emission.
     */
    val splitBillsEnabled: Boolean get() = tillConfigStore.splitBillsEnabled

    val chargeToRoomEnabled: Boolean get() = tillConfigStore.chargeToRoomEnabled

    val payByLinkEnabled: Boolean get() = tillConfigStore.payByLinkEnabled

    /**
     * Private backing for products.
     */
    private val _products = MutableStateFlow<List<Product>>(emptyList())

    val products: StateFlow<List<Product>> = _products

    private var tableCounter = 1

    /**
     * Wall-clock millis when the current table was opened. Used to ignore stale events
     * left over from a previous table's lifecycle.
     */
    private val _tableOpenedAtMs = MutableStateFlow<Long?>(null)

    /**
     * Read-only view of when the current table was opened.
     */
    val tableOpenedAtMs: StateFlow<Long?> = _tableOpenedAtMs

    /**
     * CastlePay connection-config epoch — bumped only when the connection target or
     * credentials change so compose screens can collect the config without recomposing
     * on every unrelated pref save.
     */
    private val _castlePayConfigEpoch = MutableStateFlow(0L)

    /**
     * Read-only view of the payment connection epoch.
     */
    val castlePayConfigEpoch: StateFlow<Long> = _castlePayConfigEpoch

    /**
     * Started eagerly, so value is current even when nothing collects it.
     */
    val currentTableName: StateFlow<String?> = _currentTable
        .map { it?.second }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Lines a discount applies to: server and pending items of the table, or the walk-in basket. */
    val itemsToDiscount: List<BasketItem>
        get() = if (_currentTable.value != null) _serverTableItems.value + _pendingItems.value
        else _basketItems.value

    /**
     * Starts three independent IO jobs: a till config fetch, seeding an empty catalog, and the
     * live product count. It also loads key maps from the stored layout before any network answer
     * arrives.
     */
    init {
        // Config job. The outer try/finally makes sure the epoch is bumped whatever happens
        // inside.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                try {
                    // The till id and token are read first; without either, the fetch is skipped
                    // and only the printer connection is cleared.
                    val tillId = tillIdStore.tillId
                    val baseUrl = tokenStore.baseUrl ?: "https://api.till.example"
                    val token = tokenStore.getTokenOrDefault(baseUrl)
                    if (!tillId.isNullOrBlank() && !token.isNullOrBlank()) {
                        try {
                            ComponentLogger.log(getApplication(), ComponentLogger.Component.ConfigSync, "init: fetching till config tillId=$tillId")
                            // Network fetch. Any exception from here to the plan refresh falls
                            // into the inner catch, and the cached config stays in use.
                            val config = TillConfigApi(baseUrl, token, getApplication()).fetchConfig(tillId)
                            ComponentLogger.log(
                                getApplication(),
                                ComponentLogger.Component.ConfigSync,
                                "init: config success venue=${config.venueId} tillName=${config.tillName} printerRouting=${config.printerRouting.size}; ${TillConfigApi.configSyncSummaryForLog(config)}",
                            )
                            // Applied to the store first, because the printer bind, key map reload
                            // and payment helper below all read the updated store.
                            tillConfigStore.applyTillConfigFromFetch(getApplication(), config)
                            // The inner printer is bound only when the new config asks for it.
                            if (tillConfigStore.shouldUseSunmiInnerPrinter()) {
                                SunmiInnerPrinter.bind(getApplication())
                            }
                            // The key map layout is part of the config, so tabs are rebuilt after
                            // the store changes.
                            reloadKeyMapsFromStore()
                            // Starts the payment service helper with the config just stored.
                            CastlePayServiceHelper.startIfConfigured(getApplication(), tillConfigStore)
                            // Passes the fresh config on to the local tunnel sync.
                            TillLocalTunnelSync.applyFromTillConfig(getApplication(), config)
                            // Each optional credential is written only when the fetched value is
                            // non-null, so an omitted field keeps its stored value.
                            config.elinaBaseUrl?.let { elinaConfigStore.setBaseUrl(it) }
                            config.elinaUsername?.let { elinaConfigStore.setUsername(it) }
                            config.elinaPassword?.let { elinaConfigStore.setPassword(it) }
                            val venueId = config.venueId
                            // Printers can only be cached for a venue; without one the assigned
                            // printer connection is cleared below.
                            if (!venueId.isNullOrBlank()) {
                                // Passes "init" as the log label and false as the last flag.
                                // syncTillConfig passes clearAssignedOnFailure = true in the same
                                // slot.
                                TillConfigPrinterSync.cachePrintersAndAssignedConnection(
                                    getApplication(),
                                    config,
                                    baseUrl,
                                    token,
                                    tillId,
                                    tillConfigStore,
                                    "init",
                                    false
                                )
                            } else {
                                // No venue means no printer list to pick from, so the assigned
                                // connection is removed.
                                tillConfigStore.setAssignedPrinterConnection(null)
                            }
                            // Refresh the membership plan cache; failures are ignored.
                            try { refreshMembershipPlans() } catch (_: Throwable) {}
                        } catch (e: Exception) {
                            // Fetch or apply failed; whatever config the store already held stays
                            // in use.
                            ComponentLogger.log(getApplication(), ComponentLogger.Component.ConfigSync, "init: config fetch failed, using cached", e)
                            // Previously saved till config stays in use.
                        }
                    } else {
                        // No till id or token, so there is nothing to fetch and no assigned
                        // printer is kept.
                        tillConfigStore.setAssignedPrinterConnection(null)
                    }
                } catch (_: Exception) {
                    // Ignored; the epoch is still bumped below.
                }
            } finally {
                // Runs on every path, so observers of tillConfigEpoch always get one emission
                // after startup, even offline.
                _tillConfigEpoch.value = System.currentTimeMillis()
            }
        }
        // Catalog seeding runs in parallel with the config fetch; a failure is only logged.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Only seeds when empty, so running it on every start is expected.
                repository.seedIfEmpty()
            } catch (e: Exception) {
                Log.e("ProductListViewModel", "Init failed", e)
            }
        }
        // Collects for the life of viewModelScope; a count of zero becomes null, which
        // productCount's contract uses for "no products".
        viewModelScope.launch(Dispatchers.IO) {
            db.productDao().getActiveCountFlow().collect { count ->
                _productCount.value = if (count > 0) count else null
            }
        }
        // Runs synchronously in the constructor with the stored layout, so tabs show before the
        // network config lands; the fetch above reloads again afterwards.
        reloadKeyMapsFromStore()
    }

    /**
     * Second initializer; it runs after the first because Kotlin runs init blocks in declaration
     * order.
     */
    init {
        // Reload the active key maps whenever the local tunnel reports a keymap change.
        viewModelScope.launch {
            // Collects for the life of viewModelScope; every keymap change event triggers a full
            // reload from the store.
            com.veltevel.localapi.TillLocalTunnel.keymapChanges.collect {
                reloadKeyMapsFromStore()
            }
        }
    }

    /** True when the basket's line totals add up to a negative amount. */
    fun isRefundBasket(items: List<BasketItem> = itemsForPayment): Boolean =
        items.sumOf { it.lineTotal } < -0.001

    /**
     * True if return mode is toggled on or the basket already nets negative. For example, one line
     * at quantity -1 shows the banner without the toggle.
     */
    fun shouldShowRefundBanner(): Boolean =
        _returnModeNextSale.value || isRefundBasket()

    /**
     * Rebuilt on every call from the till store and the current order override, so an override
     * change affects the next pricing or lookup without further wiring.
     */
    fun locationResolutionContext(): LocationResolutionContext {
        val override = _orderPriceLevelOverride.value
        return ProductLocationResolver.contextFrom(
            tillConfigStore,
            override.id,
            override.name
        )
    }

    /** Default price level name for catalog/location resolution (order override or till). */
    fun effectivePriceLevelName(): String? {
        // The location context's default level wins when it normalizes to a name, which includes
        // the order override.
        val fromLocation = ProductLocationResolver.normalizePriceLevelName(
            locationResolutionContext().defaultPriceLevel
        )
        // A usable name from the location context ends the lookup here.
        if (fromLocation != null) return fromLocation
        // Fallback: the override id or name is resolved against the till config instead.
        val override = _orderPriceLevelOverride.value
        // Returns null when neither the location context nor the till config yields a level name.
        return ProductLocationResolver.resolvePriceLevelNameForTransaction(
            tillConfigStore,
            override.id,
            override.name
        )
    }

    /**
     * Unlike effectivePriceLevelName, this first clears an override that no longer resolves,
     * without repricing.
     */
    fun priceLevelNameForTransaction(): String? {
        dropStaleOrderPriceLevelOverrideIfNeeded()
        return effectivePriceLevelName()
    }

    /**
     * Guesses the level from prices already in the basket. The first product whose unit price
     * matches one of its catalog level prices decides; otherwise the location default is used.
     */
    private suspend fun inferPriceLevelNameFromBasketItems(items: List<BasketItem>): String? {
        val defaultPriceLevel = ProductLocationResolver.normalizePriceLevelName(
            locationResolutionContext().defaultPriceLevel
        )
        for (item in items) {
            // Typed amounts and saved charges have no catalog price to compare. Their ids start
            // with "open-" or equal "saved-charge".
            if (item.productId.startsWith("open-") || item.productId == "saved-charge") continue
            // Lines whose product is no longer in the database are skipped.
            val product = repository.getProductById(item.productId) ?: continue
            // Compares the line's unit price with the price levels stored in the product's extras.
            val inferred = ProductLocationResolver.inferPriceLevelNameFromUnitPrice(
                ProductLocationResolver.readExtras(product),
                item.unitPrice,
                defaultPriceLevel
            )
            // The first product whose price matches a level ends the search.
            if (inferred != null) return inferred
        }
        // No line matched any level, so the location default is returned, which may be null.
        return defaultPriceLevel
    }

    /**
     * Order of precedence: explicit name, then the order/till level, then a guess from line
     * prices, then a catalog-wide lookup. The first non-null value wins.
     */
    private suspend fun resolvePriceLevelNameForPersist(
        explicit: String?,
        items: List<BasketItem>
    ): String? {
        // An explicit name that normalizes wins outright.
        ProductLocationResolver.normalizePriceLevelName(explicit)?.let { return it }
        // May drop a stale override as a side effect.
        priceLevelNameForTransaction()?.let { return it }
        // Used only when neither the caller nor the till settled a level.
        inferPriceLevelNameFromBasketItems(items)?.let { return it }
        // Last resort: matches the override against the distinct level names found in the catalog.
        return ProductLocationResolver.resolvePriceLevelNameFromCatalog(
            tillConfigStore,
            repository.collectDistinctPriceLevelNames(),
            _orderPriceLevelOverride.value.id,
            _orderPriceLevelOverride.value.name
        )
    }

    /** Clears the order override when it no longer resolves to a venue price level. */
    private fun dropStaleOrderPriceLevelOverrideIfNeeded() {
        // Nothing to check when no override is set.
        val override = _orderPriceLevelOverride.value
        // isSet is true if either the id or the name is present.
        if (!override.isSet) return
        // Still resolvable against the venue's levels, so the override is kept.
        if (ProductLocationResolver.resolveOrderPriceLevel(
                tillConfigStore,
                override.id,
                override.name
            ) != null
        ) return
        // Cleared without repricing; callers here are reading the level, not changing the basket.
        setOrderPriceLevelOverride(null, null, repriceBasket = false)
    }

    /** Choose a venue price level for the current order. Null clears the override. */
    fun setOrderPriceLevelOverride(
        levelId: String?,
        levelName: String? = null,
        repriceBasket: Boolean = true
    ) {
        // Blank ids and names become null, so passing "" clears the same way as null.
        val trimmedId = levelId?.trim()?.takeIf { it.isNotEmpty() }
        val trimmedName = levelName?.trim()?.takeIf { it.isNotEmpty() }
        // With only an id, the name is looked up in the venue levels. An unknown id still sets the
        // override, because isSet also counts the id.
        val resolvedName = trimmedName
            ?: trimmedId?.let { tillConfigStore.findVenuePriceLevelById(it)?.name }
        // Both parts null gives the empty override, which equals the initial value.
        val next = OrderPriceLevelOverride(trimmedId, resolvedName)
        // Data class equality, so setting the same id and name again does not reprice.
        val changed = _orderPriceLevelOverride.value != next
        // Set before the reprice is launched, so the repricing job sees the new level through
        // locationResolutionContext.
        _orderPriceLevelOverride.value = next
        // The reprice is asynchronous on IO, so callers return before basket prices change.
        if (changed && repriceBasket) {
            viewModelScope.launch(Dispatchers.IO) {
                repriceBasketForCurrentPriceLevel()
            }
        }
    }

    /**
     * Raw override id, without resolving it against venue levels.
     */
    fun activeOrderPriceLevelId(): String? = _orderPriceLevelOverride.value.id

    /** Trimmed member id, or null when it is not a valid catalog id. */
    fun currentMemberId(): String? =
        _attachedMember.value?.id?.trim()?.takeIf { isValidMemberCatalogId(it) }

    /**
     * Null when no member is attached or the number is blank.
     */
    fun currentMemberNumber(): String? =
        _attachedMember.value?.memberNumber?.trim()?.takeIf { it.isNotEmpty() }

    /** Unified lookup by member number, email, phone, or partial name. */
    suspend fun lookupMemberForAttach(
        memberNumber: String?,
        email: String?,
        phone: String?,
        firstName: String? = null,
        lastName: String? = null,
        refreshPlans: Boolean = true
    ): LookupMemberResult {
        // Blank inputs become null so they neither count as queries nor reach the API.
        val memberNo = memberNumber?.trim()?.ifEmpty { null }
        val emailQuery = email?.trim()?.ifEmpty { null }
        // Phone normalization is left to Member; a null result means no phone query.
        val phoneQuery = Member.normalizePhoneForLookup(phone)
        // Name parts shorter than 2 characters are dropped, so "A" alone does not search.
        val firstQuery = firstName?.trim().orEmpty().takeIf { it.length >= 2 }
        val lastQuery = lastName?.trim().orEmpty().takeIf { it.length >= 2 }
        // Number, email or phone count as strong queries; names alone do not.
        val hasStrongQuery = memberNo != null || emailQuery != null || phoneQuery != null

        // Nothing usable to search. If names were typed but too short, the message says so.
        if (!hasStrongQuery && firstQuery == null && lastQuery == null) {
            return if (firstName?.isNotBlank() == true || lastName?.isNotBlank() == true) {
                LookupMemberResult.Error("Enter at least 2 letters of the first or last name")
            } else {
                LookupMemberResult.Error("Enter member number, name, email, or phone")
            }
        }

        // Lookups are scoped to the synced venue, so a till without one stops here.
        val venueId = tillConfigStore.venueId?.trim().orEmpty()
        if (venueId.isEmpty()) {
            return LookupMemberResult.Error("Venue not set — sync till config first")
        }

        // Each missing prerequisite returns its own error instead of throwing.
        val tillId = tillIdStore.tillId
            ?: return LookupMemberResult.Error("No till ID configured")
        val baseUrl = tokenStore.baseUrl ?: "https://till-sync.example"
        val token = tokenStore.getTokenOrDefault(baseUrl)
            ?: return LookupMemberResult.Error("Sync not configured")

        // Plan refresh failures are swallowed; the lookup goes ahead with the cached plans.
        if (refreshPlans) {
            runCatching { refreshMembershipPlans() }
        }

        // A new client per call, built from the current credentials.
        val client = hazeSyncClient(HazeSyncConfig(baseUrl, token, tillId))
        // One API call sends every query field together.
        val exactLookup = client.lookupMembers(
            venueId = venueId,
            memberNumber = memberNo,
            email = emailQuery,
            phone = phoneQuery,
            firstName = firstQuery,
            lastName = lastQuery
        )

        // Results are narrowed locally below.
        var explicitMatches = exactLookup
        if (hasStrongQuery) {
            // With a number query, exact id or member-number hits are preferred. If there are
            // none, the API's wider results are kept.
            if (memberNo != null) {
                // Prefer exact id / member number hits when there are any
                val numMatches = explicitMatches.filter { it.id == memberNo || it.memberNumber == memberNo }
                if (numMatches.isNotEmpty()) {
                    // Narrowed to the exact id or member-number hits.
                    explicitMatches = numMatches
                }
            }
        } else {
            // Name-only queries are filtered again locally with matchesNameQuery.
            explicitMatches = explicitMatches.filter { it.matchesNameQuery(firstQuery, lastQuery) }
        }

        // Any strong query returns Found with the first hit even if several matched. A name-only
        // search with more than one hit returns up to 40 Matches for the user to pick from.
        val result = when {
            explicitMatches.isEmpty() -> LookupMemberResult.Error("Member not found")
            !hasStrongQuery && explicitMatches.size != 1 ->
                LookupMemberResult.Matches(explicitMatches.take(40))
            else -> LookupMemberResult.Found(explicitMatches.first())
        }
        // Returns the classified result; no member is attached here.
        return result
    }

    /**
     * Skips the plan refresh, since name searches may run on each keystroke-level change.
     */
    suspend fun searchMembersByName(firstName: String, lastName: String): LookupMemberResult {
        return lookupMemberForAttach(
            memberNumber = null,
            email = null,
            phone = null,
            firstName = firstName,
            lastName = lastName,
            refreshPlans = false
        )
    }

    /**
     * A QR code carries only the member number.
     */
    suspend fun attachMemberFromQr(memberNumber: String): LookupMemberResult {
        return lookupMemberForAttach(memberNumber = memberNumber.trim(), email = null, phone = null)
    }

    /**
     * Like lookupMemberForAttach, but it attaches the member when exactly one is found.
     */
    suspend fun attachMember(
        memberNumber: String?,
        email: String?,
        phone: String? = null,
        firstName: String? = null,
        lastName: String? = null
    ): AttachMemberResult {
        // A multi-match list cannot be attached automatically, so it is turned into an error
        // asking the user to pick.
        return when (val lookup = lookupMemberForAttach(memberNumber, email, phone, firstName, lastName)) {
            is LookupMemberResult.Error -> AttachMemberResult.Error(lookup.message)
            is LookupMemberResult.Matches ->
                AttachMemberResult.Error("Multiple members matched — pick one from the list")
            is LookupMemberResult.Found -> attachResolvedMember(lookup.member)
        }
    }

    /**
     * Validates the member and plan, replaces any attached member and applies benefits. When
     * pushToStoredSale is true and a table is open, the member is also written to the server.
     */
    suspend fun attachResolvedMember(
        member: Member,
        pushToStoredSale: Boolean = true
    ): AttachMemberResult {
        // An invalid member is rejected before any state changes.
        when (val v = MembershipValidator.validate(member)) {
            is MembershipValidator.Result.Valid -> { /* continue */ }
            is MembershipValidator.Result.Invalid -> return AttachMemberResult.Error(v.message)
        }

        // Finds the plan in the cached list by id, then by name.
        val plan = resolveMembershipPlanForMember(member)
        // An inactive plan blocks the attach; a missing plan does not.
        if (plan != null && !plan.isActive) {
            return AttachMemberResult.Error("Membership plan is not active")
        }
        // A member whose plan id is not in the cache is attached without plan benefits, and the
        // mismatch is logged.
        if (plan == null && member.membershipPlanId != null) {
            // Logs the missing plan together with the size of the plan cache.
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.TransactionLog,
                "MEMBER_ATTACH plan not found planId=${member.membershipPlanId} planName=${member.planName ?: "(none)"} cachedPlans=${cachedMembershipPlans.size}"
            )
        }

        // The previous member's override and discounts are removed first, without patching or
        // repricing, so the new benefits start from a clean state.
        clearAttachedMember(revertBenefits = true, patchStoredSale = false, repriceBasket = false)
        // The plan name falls back to the cached plan's name when the member record lacks one.
        val attached = AttachedMember(
            member.id,
            member.fullName,
            member.memberNumber,
            member.planName ?: plan?.name,
            member.membershipPlanId,
            member.photoUrl,
            member.status,
            member.expiryDate
        )
        // Set before applying benefits; they read the member and price-level state.
        _attachedMember.value = attached
        // May set an order override and reprice, or set a member discount.
        applyMemberBenefits(member, plan)
        // When no member price level was applied, the basket is repriced here, because the clear
        // above dropped any old override without repricing.
        if (memberAppliedPriceLevelId == null) {
            repriceBasketForCurrentPriceLevel()
        }

        // Logs the level now in effect, which reflects any override just applied.
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "MEMBER_ATTACHED id=${member.id} name=${member.fullName} plan=${plan?.name ?: member.planName} " +
                "priceLevel=${effectivePriceLevelName() ?: "(none)"} priceLevelId=${memberAppliedPriceLevelId ?: "(none)"}"
        )

        // Restoring a member from a stored-sale response passes false, so the value just read is
        // not written back.
        if (pushToStoredSale) {
            // Only when a table is open; its ssuuid identifies the stored sale.
            _currentTable.value?.first?.let { tableId ->
                patchStoredSaleMember(tableId, member.id, member.memberNumber)
            }
        }
        // Success is returned even though the stored-sale patch result is only logged.
        return AttachMemberResult.Success
    }

    /** Fetch membership plans from HazeSync and cache locally. */
    suspend fun refreshMembershipPlans() {
        // Without a venue the cache is emptied, so stale plans from another venue are not used.
        val vid = tillConfigStore.venueId?.trim().orEmpty()
        if (vid.isEmpty()) {
            cachedMembershipPlans = emptyList()
            return
        }
        // A missing till id or token returns early and leaves the existing cache as it is.
        val tillId = tillIdStore.tillId ?: return   // TillId not yet set
        // A default base URL is used when none is stored.
        val baseUrl = tokenStore.baseUrl ?: "https://pos-sync.example"
        val token   = tokenStore.getTokenOrDefault(baseUrl) ?: return
        // New client from the current credentials.
        val client  = hazeSyncClient(HazeSyncConfig(baseUrl, token, tillId))
        // Replaces the whole cache; an exception propagates to the caller.
        cachedMembershipPlans = client.fetchMembershipPlans(vid)
        // Builds one log string summarizing every cached plan.
        val summary = cachedMembershipPlans.joinToString("; ") { membershipPlanSummary(it) }
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.ConfigSync,
            "membership plans cached count=${cachedMembershipPlans.size} venue=$vid $summary"
        )
    }

    /** Remove attached member, optionally reverting its pricing benefits and the stored sale's member. */
    fun clearAttachedMember(
        revertBenefits: Boolean = true,
        patchStoredSale: Boolean = true,
        repriceBasket: Boolean = true,
    ) {
        // With revertBenefits false, the member reference is dropped but its price level and
        // discounts stay in place.
        if (revertBenefits) {
            // Only an override that the member set is cleared, so a manually chosen level
            // survives.
            if (memberAppliedPriceLevelId != null) {
                setOrderPriceLevelOverride(null, null, repriceBasket = repriceBasket)
            }
            // clearAllBasketDiscounts zeroes every line, including discounts that did not come
            // from the member.
            if (memberAppliedDiscountPercent != null) {
                clearAllBasketDiscounts()
            }
        }
        // Both markers are reset even when benefits were kept, so later clears do not revert them.
        memberAppliedPriceLevelId = null
        memberAppliedDiscountPercent = null
        _attachedMember.value = null
        // With a table open, the stored sale's member is blanked on the server in the background.
        if (patchStoredSale) {
            val ssuuid = _currentTable.value?.first
            if (ssuuid != null) {
                // Fire-and-forget; a failed patch is only logged inside patchStoredSaleMember.
                viewModelScope.launch(Dispatchers.IO) {
                    // Null id and number are sent as empty strings to clear them on the server.
                    patchStoredSaleMember(ssuuid, null, null)
                }
            }
        }
    }

    /**
     * Drop the in-memory member reference only: basket discounts are kept and the
     * stored sale is not patched.
     */
    fun clearAttachedMemberWithoutReprice() {
        // No basket reprice when removing the member's price level.
        if (memberAppliedPriceLevelId != null) {
            // Drops the override without repricing, so lines keep their member prices.
            setOrderPriceLevelOverride(null, null, repriceBasket = false)
        }
        // The markers are cleared so a later clearAttachedMember does not revert anything.
        memberAppliedPriceLevelId = null
        memberAppliedDiscountPercent = null
        // Stored-sale member is left alone.
        _attachedMember.value = null
    }

    /** Look up a voucher from HazeSync by printed number or QR payload. */
    suspend fun lookupVoucherForApply(number: String?, qr: String?): LookupVoucherResult {
        // Blank inputs become null. At least one of number or QR must remain.
        val trimmedNumber = number?.trim()?.takeIf { it.isNotEmpty() }
        val trimmedQr = qr?.trim()?.takeIf { it.isNotEmpty() }
        if (trimmedNumber == null && trimmedQr == null) {
            return LookupVoucherResult.Error("Enter voucher number or scan QR")
        }
        // Vouchers are venue-scoped, like members.
        val vid = tillConfigStore.venueId?.trim().orEmpty()
        if (vid.isEmpty()) return LookupVoucherResult.Error("Venue not set — sync till config first")
        // Each missing sync prerequisite becomes its own error.
        val tillId = tillIdStore.tillId ?: return LookupVoucherResult.Error("No till ID configured")
        // A default base URL is used when none is stored.
        val baseUrl = tokenStore.baseUrl ?: "https://pos-sync.example"
        val token = tokenStore.getTokenOrDefault(baseUrl)
            ?: return LookupVoucherResult.Error("Sync not configured")
        // New client built from the current credentials.
        val client = hazeSyncClient(HazeSyncConfig(baseUrl, token, tillId))
        // A null response from the API is reported as not found.
        val voucher = client.lookupVoucher(vid, number = trimmedNumber, qr = trimmedQr)
            ?: return LookupVoucherResult.Error("Voucher not found")
        // Only looks the voucher up; it is not applied here.
        return LookupVoucherResult.Found(voucher)
    }

    /** Look up a voucher from a scanned QR. */
    suspend fun lookupVoucherFromQr(qrPayload: String): LookupVoucherResult =
        lookupVoucherForApply(null, qrPayload.trim())

    /** Re-fetch a voucher from HazeSync (by number, else by id) and apply it to the basket. */
    suspend fun applyResolvedVoucher(voucher: Voucher): ApplyVoucherResult {
        // Any voucher already applied is removed first and its discount taken back off the lines,
        // so vouchers never stack.
        clearAppliedVoucher(restoreDiscounts = true)
        // Fetched again so balance and validity are current. The voucher's printed number is
        // preferred; without one, its id is sent as the QR value.
        val refreshed = if (voucher.voucherNumber.isNullOrBlank()) {
            lookupVoucherForApply(null, voucher.id)
        } else {
            lookupVoucherForApply(voucher.voucherNumber, null)
        }
        // If the first lookup fails, a second try by id is made; the message from the first
        // failure is the one reported.
        val resolved = when (refreshed) {
            is LookupVoucherResult.Found -> refreshed.voucher
            is LookupVoucherResult.Error -> {
                // A second attempt, by id sent as the QR value.
                val byId = lookupVoucherForApply(null, voucher.id)
                when (byId) {
                    is LookupVoucherResult.Found -> byId.voucher
                    is LookupVoucherResult.Error -> return ApplyVoucherResult.Error(refreshed.message)
                }
            }
        }

        // Checked against this till's location and the attached member, since vouchers can be
        // limited to either.
        val validation = VoucherValidator.validate(
            resolved,
            currentLocationId = tillConfigStore.locationId,
            attachedMemberId = currentMemberId(),
        )
        // An invalid voucher returns its message; nothing has been applied yet.
        if (validation is VoucherValidator.Result.Invalid) {
            return ApplyVoucherResult.Error(validation.message)
        }

        // Local snapshot shadows the property, so every step below works on the same list.
        val itemsForPayment = itemsForPayment
        // Vouchers need lines to discount or to tender against.
        if (itemsForPayment.isEmpty()) {
            return ApplyVoucherResult.Error("Add items before applying a voucher")
        }
        // A return basket counts as 0, so the voucher math never sees a negative total.
        val before = itemsForPayment.sumOf { it.lineTotal }.coerceAtLeast(0.0)

        return when (resolved.type) {
            // The allowance becomes line discounts, so the line totals themselves go down.
            VoucherType.DISCOUNT_ALLOWANCE -> {
                // Works out how much of the allowance applies to this total, or refuses.
                when (val result = VoucherDiscountMath.computeDiscountAllowance(resolved, before)) {
                    is VoucherDiscountMath.Result.Refused ->
                        ApplyVoucherResult.Error(result.message)
                    is VoucherDiscountMath.Result.Ok -> {
                        // Fails when the lines have no positive base left to discount.
                        if (!distributeFixedDiscountAcrossPaymentItems(result.applied)) {
                            return ApplyVoucherResult.Error("Could not apply voucher discount")
                        }
                        // Stores the amount actually used, so clearing it later takes back exactly
                        // that much.
                        _appliedVoucher.value = AppliedVoucher(resolved, result.applied)
                        ComponentLogger.log(
                            getApplication(),
                            ComponentLogger.Component.TransactionLog,
                            "VOUCHER_APPLIED discount_allowance id=${resolved.id} amount=${result.applied} remaining=${resolved.remainingValue}",
                        )
                        ApplyVoucherResult.Success
                    }
                }
            }
            // Stored value acts as tender: line prices stay as they are, and amountDueAfterVoucher
            // subtracts it.
            VoucherType.STORED_VALUE -> {
                // Works out how much of the stored value covers this total, or refuses.
                when (val result = VoucherDiscountMath.computeStoredValueTender(resolved, before)) {
                    is VoucherDiscountMath.Result.Refused ->
                        ApplyVoucherResult.Error(result.message)
                    is VoucherDiscountMath.Result.Ok -> {
                        // Only recorded; the lines are not changed.
                        _appliedVoucher.value = AppliedVoucher(resolved, result.applied)
                        ComponentLogger.log(
                            getApplication(),
                            ComponentLogger.Component.TransactionLog,
                            "VOUCHER_APPLIED stored_value id=${resolved.id} amount=${result.applied} remaining=${resolved.remainingValue}",
                        )
                        ApplyVoucherResult.Success
                    }
                }
            }
        }
    }

    /** Remove applied voucher and, if requested, restore fixed discount on basket items. */
    fun clearAppliedVoucher(restoreDiscounts: Boolean = true) {
        // Nothing applied means nothing to undo.
        val applied = _appliedVoucher.value ?: return
        // Only allowances changed line discounts, so only they are subtracted back.
        if (restoreDiscounts && applied.voucher.type == VoucherType.DISCOUNT_ALLOWANCE) {
            subtractFixedDiscountFromPaymentItems(applied.appliedAmount)
        }
        // Cleared after the restore, so restoring still sees the voucher amount.
        _appliedVoucher.value = null
    }

    /** Clear applied voucher without restoring discounts. */
    fun clearAppliedVoucherWithoutRestore() {
        // Used after a transaction is saved, when the discounted lines are already persisted.
        _appliedVoucher.value = null
    }

    /**
     * Allowance discounts are already inside the line totals, so only stored-value tender is
     * subtracted here.
     */
    fun amountDueAfterVoucher(items: List<BasketItem>): Double {
        // Sum of line totals, which already include any allowance discount.
        val catalogTotal = items.sumOf { it.lineTotal }
        // Returns pass through unchanged, apart from money rounding.
        if (catalogTotal < -0.001) return VoucherDiscountMath.roundMoney(catalogTotal)
        val afterDiscount = catalogTotal
        // For example, a 50.00 total with 20.00 of gift card gives 30.00; with 60.00 of gift card
        // the result is floored to 0.00.
        val afterGiftCard = afterDiscount - storedValueTenderAmount()
        // Rounded for money and never below zero.
        return VoucherDiscountMath.roundMoney(afterGiftCard.coerceAtLeast(0.0))
    }

    fun storedValueTenderAmount(): Double {
        // Zero when no voucher is applied.
        val v = _appliedVoucher.value ?: return 0.0
        // Zero unless the applied voucher is stored value.
        if (v.voucher.type != VoucherType.STORED_VALUE) return 0.0
        // Never negative.
        return v.appliedAmount.coerceAtLeast(0.0)
    }

    fun discountAllowanceAmount(): Double {
        // Zero when no voucher is applied.
        val v = _appliedVoucher.value ?: return 0.0
        // Zero unless the applied voucher is a discount allowance.
        if (v.voucher.type != VoucherType.DISCOUNT_ALLOWANCE) return 0.0
        // Never negative.
        return v.appliedAmount.coerceAtLeast(0.0)
    }

    /**
     * Returns the discount-lines JSON and the tender-lines JSON stored on the Transaction. Either
     * is whatever VoucherTxnLines returns for a missing voucher of its type.
     */
    private fun buildVoucherLineJsons(
        isReturn: Boolean,
        paymentMethod: String,
        paymentsJson: String? = null
    ): Pair<String?, String?> {
        // Read once so both JSON parts describe the same voucher.
        val av = _appliedVoucher.value
        // Only an allowance voucher yields discount lines.
        val discountJson = VoucherTxnLines.discountLinesJson(
            av?.takeIf { it.voucher.type == VoucherType.DISCOUNT_ALLOWANCE },
            isReturn
        )
        // Method and amount pairs added beside the voucher tender.
        val voucherPaymentsList = mutableListOf<Pair<String, Double>>()
        // Only stored-value vouchers gather other tenders.
        when (av?.voucher?.type) {
            // Single-method payments add nothing here; saveTransaction builds the due-amount
            // tender for them afterwards.
            VoucherType.STORED_VALUE -> {
                // Only split payments contribute per-method tender lines
                when (paymentMethod.lowercase()) {
                    "cash" -> {}
                    "card" -> {}
                    "vipps" -> {}
                    "weblink" -> {}
                    "split" -> {
                        // Split payments are a JSON array of objects with method and amount.
                        try {
                            // A null payments string parses as an empty array, which adds nothing.
                            val arr = JSONArray(paymentsJson.orEmpty())
                            for (i in 0 until arr.length()) {
                                // Entries that are not objects are skipped.
                                val o = arr.optJSONObject(i) ?: continue
                                // Methods are lower-cased so they match the single-method names.
                                val m = o.optString("method", "").trim().lowercase()
                                // A missing amount reads as 0.0.
                                val a = o.optDouble("amount", 0.0)
                                // Entries with no method or a zero amount are dropped.
                                if (m.isNotEmpty() && a != 0.0) voucherPaymentsList.add(m to a)
                            }
                        } catch (e: Exception) {
                            // Malformed payments JSON leaves the remaining entries out
                        }
                    }
                }
            }
            else -> {
            }
        }
        // Only a stored-value voucher becomes a tender line, beside the split parts gathered
        // above.
        val paymentJson = VoucherTxnLines.tenderLinesJson(
            av?.takeIf { it.voucher.type == VoucherType.STORED_VALUE },
            voucherPaymentsList,
            isReturn
        )
        // Both parts are returned for the Transaction row.
        return discountJson to paymentJson
    }

    // Spreads the discount by each line's remaining value, rounded down to cents;
    // the leftover cents go to the first line that can still absorb them.
    private fun distributeFixedDiscountAcrossPaymentItems(totalDiscount: Double): Boolean {
        // Nothing to spread; the caller turns false into an error.
        if (totalDiscount <= 0.0) return false
        // On a table, the discount covers server and pending lines together.
        val isSpatial = _currentTable.value != null
        // Remembered so the combined list can be split back into server and pending after
        // adjusting.
        val serverCount = if (isSpatial) _serverTableItems.value.size else 0
        val all = if (isSpatial) (_serverTableItems.value + _pendingItems.value) else _basketItems.value
        // Empty lists cannot take a discount.
        if (all.isEmpty()) return false
        // Each line's base is its gross minus the discount it already carries, floored at zero.
        val itemBases = all.map { item ->
            val noLine = item.unitPrice * item.quantity
            (noLine - item.discountAmount).coerceAtLeast(0.0)
        }
        // The sum of all line bases.
        val totalBase = itemBases.sum()
        // Nothing left to discount.
        if (totalBase <= 0.0) return false
        // The discount is capped at what the lines can absorb.
        val target = totalDiscount.coerceAtMost(totalBase)
        // For example, bases 10 and 20 with a 10.00 discount give raw shares 3.333 and 6.667,
        // floored to 3.33 and 6.66.
        val provisional = all.mapIndexed { idx, item ->
            val base = itemBases[idx]
            val raw = (base / totalBase) * target
            // Flooring to cents keeps the sum at or below the target.
            floor(raw * 100.0) / 100.0
        }
        // The lost cents, 0.01 in the example, are added to the first line whose base still has
        // room, making it 3.34.
        var remaining = VoucherDiscountMath.roundMoney(target - provisional.sum()).coerceAtLeast(0.0)
        val adjusted = all.mapIndexed { idx, item ->
            val add = if (remaining > 0.0 && (itemBases[idx] - provisional[idx]) >= remaining) {
                val v = provisional[idx] + remaining
                remaining = 0.0
                v
            } else {
                provisional[idx]
            }
            // Added to the line's existing discount instead of replacing it.
            item.copy(discountAmount = item.discountAmount + add)
        }
        // Writes the server part and the pending part back in their original order.
        if (isSpatial) {
            _serverTableItems.value = adjusted.take(serverCount)
            _pendingItems.value = adjusted.drop(serverCount)
        } else {
            // Walk-in basket gets the whole list.
            _basketItems.value = adjusted
        }
        // Every line was rewritten.
        return true
    }

    // Takes the reduction back from the lines in proportion to their current discounts.
    private fun subtractFixedDiscountFromPaymentItems(totalReduction: Double) {
        // Nothing to take back.
        if (totalReduction <= 0.0) return
        // On a table, server and pending lines are handled together, as in the distribute step.
        val isSpatial = _currentTable.value != null
        val serverCount = if (isSpatial) _serverTableItems.value.size else 0
        // Same combined list that the distribute step used.
        val all = if (isSpatial) (_serverTableItems.value + _pendingItems.value) else _basketItems.value
        // Empty list: nothing to reduce.
        if (all.isEmpty()) return
        // Weights come from existing discounts, so lines without a discount are left alone.
        val currentDiscounts = all.map { it.discountAmount.coerceAtLeast(0.0) }
        // Total discount currently on the lines.
        val totalDiscount = currentDiscounts.sum()
        // No discount to take back.
        if (totalDiscount <= 0.0) return
        // Never takes back more than the lines carry.
        val target = totalReduction.coerceAtMost(totalDiscount)
        // For example, discounts 1.00 and 3.00 reduced by 2.00 give shares 0.50 and 1.50, leaving
        // 0.50 and 1.50.
        val provisional = all.mapIndexed { idx, item ->
            val d = currentDiscounts[idx]
            val raw = (d / totalDiscount) * target
            // Shares are floored to cents.
            floor(raw * 100.0) / 100.0
        }
        // Rounding cents go to the first line that still has at least that much discount.
        var remaining = VoucherDiscountMath.roundMoney(target - provisional.sum()).coerceAtLeast(0.0)
        val adjusted = all.mapIndexed { idx, item ->
            val red = if (remaining > 0.0 && (item.discountAmount - provisional[idx]) >= remaining) {
                val v = provisional[idx] + remaining
                remaining = 0.0
                v
            } else {
                provisional[idx]
            }
            // Discounts are floored at zero.
            item.copy(discountAmount = (item.discountAmount - red).coerceAtLeast(0.0))
        }
        // The lists are split back as in the distribute step.
        if (isSpatial) {
            _serverTableItems.value = adjusted.take(serverCount)
            _pendingItems.value = adjusted.drop(serverCount)
        } else {
            // Walk-in basket gets the whole list.
            _basketItems.value = adjusted
        }
    }

    /**
     * Finds the variation a line should be repriced with. A matching description wins, otherwise
     * the lowest sort order; null when the product has no variations in this context.
     */
    private suspend fun resolveVariationForBasketItem(
        item: BasketItem,
        context: LocationResolutionContext
    ): SellingVariation? {
        // Variations visible in the given location context.
        val variations = repository.getVariationsForProduct(item.productId, context)
        // No variations, so the line keeps its price.
        if (variations.isEmpty()) return null
        // The line's description is trimmed before matching.
        val targetDesc = item.variationDesc.trim()
        if (targetDesc.isNotEmpty()) {
            // Matched case-insensitively.
            variations.firstOrNull { it.description.equals(targetDesc, ignoreCase = true) }?.let { return it }
        }
        // Fallback: the variation with the lowest sort order.
        return variations.minByOrNull { it.sortOrder }
    }

    private fun newBasketLine(
        product: Product,
        v: SellingVariation,
        qty: Int,
        unitPrice: Double = v.price,
        taxRate: Double = v.taxRate,
        configuratorSelections: List<ConfiguratorSelection> = emptyList(),
    ): BasketItem {
        // Throws IllegalStateException: modifiers must go through
        // attachConfiguratorModifierToLastLine.
        check(!product.isConfiguratorModifier) {
            "Configurator modifier ${product.id} must attach to a parent line, not sell standalone"
        }
        // Fills the new line from the product and variation.
        return BasketItem(
            productId = product.id,
            productName = product.name,
            variationDesc = v.description,
            unitPrice = unitPrice,
            taxRate = taxRate,
            quantity = qty,
            configuratorSelections = configuratorSelections,
            variantId = v.id,
            variationName = v.description,
            productGroupId = product.productGroupId,
        )
    }

    /**
     * Re-reads the product so flags such as isConfiguratorModifier are current. runBlocking holds
     * the calling thread until the IO read finishes; if the product is gone, the passed object is
     * used.
     */
    private fun freshProductForSale(product: Product): Product = runBlocking(Dispatchers.IO) {
        repository.getProductById(product.id) ?: product
    }

    /**
     * Reprices whichever lists are active, then restores any stored percentage discount, because
     * repricing clamps discounts to the new subtotal.
     */
    private suspend fun repriceBasketForCurrentPriceLevel() {
        // Context read once, so every list is priced at the same level.
        val ctx = locationResolutionContext()
        // With no table, only the walk-in basket is repriced.
        if (_currentTable.value == null) {
            // Walk-in reprice.
            _basketItems.value = repriceBasket(ctx, _basketItems.value)
            // Percentage discounts are recomputed on the new prices.
            reapplyStoredPercentageDiscountToAllLines()
            // Walk-in done; table lists are left alone.
            return
        }
        // On a table, server lines are repriced locally too.
        _serverTableItems.value = repriceBasket(ctx, _serverTableItems.value)
        // Pending lines are repriced the same way.
        _pendingItems.value = repriceBasket(ctx, _pendingItems.value)
        // Percentage discounts are recomputed on the new prices.
        reapplyStoredPercentageDiscountToAllLines()
    }

    /**
     * Reprices lines from the catalog at the given context, keeping special lines as they are, and
     * logs how many unit prices moved.
     */
    private suspend fun repriceBasket(ctx: LocationResolutionContext, items: List<BasketItem>): List<BasketItem> {
        // Keyed by product id; with two lines of one product, the later line's price is the
        // baseline that both are compared against.
        val before: Map<String, Double> = items.associate { it.productId to it.unitPrice }
        val repriced = items.map { item ->
            if (item.productId.startsWith("open-amount") || item.productId == "saved-charge" || item.configuratorSelections.isNotEmpty()) {
                // Open amounts, saved charges and configured lines keep their price, because it
                // holds typed amounts or modifier extras.
                return@map item
            }
            // Lines whose product is gone keep their price.
            val product = repository.getProductById(item.productId) ?: return@map item
            // Open items are priced by hand, so they are not repriced.
            if (product.isOpenItem) return@map item
            // No matching variation, so the line keeps its price.
            val variation = resolveVariationForBasketItem(item, ctx) ?: return@map item
            // For example, 3 x 4.00 with a 15.00 discount becomes a 12.00 discount.
            val subtotal = variation.price * item.quantity
            // Unit price, tax, variant and group all come from the resolved variation.
            item.copy(
                unitPrice = variation.price,
                taxRate = variation.taxRate,
                discountAmount = item.discountAmount.coerceAtMost(subtotal),
                variantId = variation.id,
                variationDesc = variation.description,
                productGroupId = product.productGroupId,
            )
        }
        // A price counts as changed when it moved by more than 0.001.
        val changed = repriced.count { line -> before[line.productId]?.let { kotlin.math.abs(it - line.unitPrice) > 0.001 } == true }
        // Logs the level used and how many lines changed.
        ComponentLogger.log(
            getApplication(),
            Component.TransactionLog,
            "repriceBasket level=${ctx.defaultPriceLevel ?: "(none)"} levelId=${ctx.defaultPriceLevelId ?: "(none)"} changed=$changed/${repriced.size}",
        )
        // Returns the repriced lines; the caller stores them.
        return repriced
    }

    /**
     * Applies member benefits: the plan's price level override first, then the member's own price level
     * override. If neither resolves and a discount percentage exists, falls back to the discount benefit.
     */
    private suspend fun applyMemberBenefits(member: Member, plan: MembershipPlan?) {
        // Plan-level override comes first.
        val planOverride = plan?.let { resolveMemberPlanPriceLevelOverride(it) }
        // A plan level was found.
        if (planOverride != null) {
            // Set without the async reprice; the reprice below runs in this coroutine instead, so
            // it finishes before the method returns.
            setOrderPriceLevelOverride(planOverride.id, planOverride.name, repriceBasket = false)
            // The name is stored when no venue id resolved, so the clear paths still know a level
            // was applied.
            memberAppliedPriceLevelId = planOverride.id ?: planOverride.name
            // Repriced in this coroutine.
            repriceBasketForCurrentPriceLevel()
            // Logs the plan level that is now in effect.
            ComponentLogger.log(
                getApplication(),
                Component.TransactionLog,
                "MEMBER_PLAN_PRICE_LEVEL applied name=${planOverride.name} id=${planOverride.id ?: "(name-only)"} effective=${locationResolutionContext().defaultPriceLevel ?: "(none)"} effectiveId=${locationResolutionContext().defaultPriceLevelId ?: "(none)"}",
            )
            // Plan level found; discount benefits are not applied.
            return
        }

        // The member's own level is tried next.
        val memberOverride = resolveMemberPriceLevelOverride(member)
        // A member level was found.
        if (memberOverride != null) {
            // Set without the async reprice, as for the plan level.
            setOrderPriceLevelOverride(memberOverride.id, memberOverride.name, repriceBasket = false)
            // Id, or name when no id resolved.
            memberAppliedPriceLevelId = memberOverride.id ?: memberOverride.name
            // Repriced in this coroutine.
            repriceBasketForCurrentPriceLevel()
            // Logs the member level that is now in effect.
            ComponentLogger.log(
                getApplication(),
                Component.TransactionLog,
                "MEMBER_API_PRICE_LEVEL applied name=${memberOverride.name} id=${memberOverride.id ?: "(name-only)"} effective=${locationResolutionContext().defaultPriceLevel ?: "(none)"} effectiveId=${locationResolutionContext().defaultPriceLevelId ?: "(none)"}",
            )
            // A price level and a discount never both apply.
            return
        }

        // The plan's percentage is preferred over the member's own.
        val memberDiscount =
            plan?.discountPercentage
                ?: member.discountPercentage
        // Zero or negative discounts count as no benefit.
        if (memberDiscount != null && memberDiscount > 0.0) {
            // Set first so reapplyStoredPercentageDiscountToAllLines picks it up ahead of any
            // table percentage.
            memberAppliedDiscountPercent = memberDiscount
            // Applies the percentage to every current line.
            reapplyStoredPercentageDiscountToAllLines()
            // Logs the percentage applied.
            ComponentLogger.log(
                getApplication(),
                Component.TransactionLog,
                "MEMBER_PLAN_DISCOUNT applied pct=$memberDiscount",
            )
            // Discount applied; nothing else to do.
            return
        }

        // No price-level match and no discount.
        ComponentLogger.log(
            getApplication(),
            Component.TransactionLog,
            "MEMBER_PLAN_BENEFITS none applied plan=${plan?.name ?: member.planName} priceLevel=${member.priceLevel ?: plan?.priceLevel ?: "(none)"}",
        )
    }

    /** Member's own price level: a valid venue level ID first, else the level name. */
    private fun resolveMemberPriceLevelOverride(member: Member): MemberPriceLevelOverride? {
        // The id is used only if it has a valid level-id format.
        val priceLevelId = member.priceLevelId?.takeIf { ProductLocationResolver.isValidPriceLevelId(it) }
        // A valid id was given.
        if (priceLevelId != null) {
            // The venue's own id and name win when it knows the id.
            tillConfigStore.findVenuePriceLevelById(priceLevelId)?.let {
                // The venue's own level.
                return MemberPriceLevelOverride(it.id, it.name)
            }
            // The venue does not know the id: the member's level name is kept if present.
            val levelName = member.priceLevel?.trim()?.takeIf { it.isNotEmpty() }
            // An unknown id is still used; the name falls back to the id itself.
            return MemberPriceLevelOverride(priceLevelId, levelName ?: priceLevelId)
        }
        // Without an id, the name must exist or there is no override.
        val levelName = member.priceLevel?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The name is looked up in the venue's levels.
        tillConfigStore.findVenuePriceLevelByName(levelName)?.let {
            // The venue's canonical id and name.
            return MemberPriceLevelOverride(it.id, it.name)
        }
        // A name-only override for names the venue does not list.
        return MemberPriceLevelOverride(null, levelName)
    }

    /** Plan by ID, else by name (case-insensitive). */
    private fun resolveMembershipPlanForMember(member: Member): MembershipPlan? {
        // Matching by id wins.
        member.membershipPlanId?.let { planId ->
            cachedMembershipPlans.firstOrNull { it.id == planId }?.let { return it }
        }
        // Without an id match, the plan name must exist.
        val planName = member.planName ?: return null
        // Case-insensitive name match against the cached plans.
        return cachedMembershipPlans.firstOrNull { it.name.equals(planName, ignoreCase = true) }
    }

    /**
     * Like resolveMemberPriceLevelOverride, but a valid id the venue does not know, with no level
     * name, falls through to the name path and returns null.
     */
    private fun resolveMemberPlanPriceLevelOverride(plan: MembershipPlan): MemberPriceLevelOverride? {
        // Blank names become null.
        val levelName = plan.priceLevel?.trim()?.takeIf { it.isNotEmpty() }
        // The id is used only if it has a valid level-id format.
        val priceLevelId = plan.priceLevelId?.takeIf { ProductLocationResolver.isValidPriceLevelId(it) }
        // A valid id was given.
        if (priceLevelId != null) {
            // The venue's canonical id and name win.
            tillConfigStore.findVenuePriceLevelById(priceLevelId)?.let {
                // The venue's own level.
                return MemberPriceLevelOverride(it.id, it.name)
            }
            // The unknown id is kept only together with a name.
            if (levelName != null) return MemberPriceLevelOverride(priceLevelId, levelName)
        }
        // No name: no override.
        if (levelName == null) return null
        // The name is looked up in the venue's levels.
        tillConfigStore.findVenuePriceLevelByName(levelName)?.let {
            // The venue's canonical id and name.
            return MemberPriceLevelOverride(it.id, it.name)
        }
        // A name-only override.
        return MemberPriceLevelOverride(null, levelName)
    }

    private fun reapplyStoredPercentageDiscountToAllLines() {
        // The member percentage wins over the tab percentage; with neither, nothing changes.
        val percent = memberAppliedDiscountPercent ?: tableTabDiscountPercent ?: return
        // Zero or negative: nothing to apply.
        if (percent <= 0.0) return
        // With a table open, this also patches the stored sale's discount_percentage in the
        // background.
        applyDiscountToBasket(percent, true)
    }

    private fun reapplyMemberDiscountAfterBasketChange() {
        // On a table only pending lines are redone, so server lines keep their journal discounts.
        if (_currentTable.value != null) {
            // Only acts when the tab carries a percentage.
            applyStoredTablePercentToPendingIfNeeded()
        } else {
            // Walk-in: every line is redone with the stored percentage.
            reapplyStoredPercentageDiscountToAllLines()
        }
    }

    private fun clearAllBasketDiscounts() {
        // Clears server, pending and the tab percentage together, so the percentage is not
        // reapplied later.
        if (_currentTable.value != null) {
            // Server lines lose their discounts locally.
            _serverTableItems.value = _serverTableItems.value.map { it.copy(discountAmount = 0.0) }
            // Pending lines lose their discounts.
            _pendingItems.value = _pendingItems.value.map { it.copy(discountAmount = 0.0) }
            // Dropping the tab percentage stops later reapplication.
            tableTabDiscountPercent = null
        } else {
            // Walk-in lines lose their discounts.
            _basketItems.value = _basketItems.value.map { it.copy(discountAmount = 0.0) }
        }
    }

    /**
     * Current value of the return flag.
     */
    fun isReturnModeEnabled(): Boolean = _returnModeNextSale.value

    fun setReturnModeEnabled(enabled: Boolean) {
        // Takes effect on the next add; existing lines keep their sign.
        _returnModeNextSale.value = enabled
    }

    fun toggleReturnModeEnabled(): Boolean {
        // Flips the flag.
        _returnModeNextSale.value = !_returnModeNextSale.value
        // Returns the new state.
        return _returnModeNextSale.value
    }

    /** True when this product cannot be sold at the venue's current default price level. */
    fun isProductUnavailableAtCurrentPriceLevel(product: Product): Boolean {
        // Without an active venue price-level master, nothing counts as unavailable.
        if (!ProductLocationResolver.venuePriceLevelMasterActive(tillConfigStore)) return false
        // Context at the current level.
        val context = locationResolutionContext()
        // Blocks the calling thread for the variation read.
        val variations = runBlocking(Dispatchers.IO) {
            repository.getVariationsGroupedByProductIds(listOf(product.id))[product.id] ?: emptyList()
        }
        // Decides from the product, the context and its variations.
        return ProductLocationResolver.isUnavailableAtEffectivePriceLevel(
            product,
            context,
            variations
        )
    }

    /**
     * Shows a long toast naming the level in effect.
     */
    private fun toastUnavailableAtCurrentPriceLevel() {
        // Application context for the toast and the string resource.
        val ctx = getApplication<Application>()
        // Blank when no level is set.
        val levelName = locationResolutionContext().defaultPriceLevel?.trim().orEmpty()
        // Formats the resource string with the level name.
        com.veltevel.data.log.TillToast.show(
            ctx,
            ctx.getString(com.veltevel.R.string.manager_price_level_unavailable, levelName),
            android.widget.Toast.LENGTH_LONG
        )
    }

    /** Manager sheet: synced venue master, else names/IDs on products (legacy). */
    suspend fun collectVenuePriceLevelsForPicker(): List<PriceLevelRef> {
        // A stale override is cleared (with reprice) before levels are listed, so the picker never
        // shows a level that cannot be used.
        reconcileStaleOrderPriceLevelOverride()
        // The synced venue levels.
        val venuePriceLevels = tillConfigStore.venuePriceLevels
        // The venue list wins when it has entries.
        if (venuePriceLevels.isNotEmpty()) {
            // Logs the venue levels being shown.
            ComponentLogger.log(
                getApplication<Application>(),
                ComponentLogger.Component.ConfigSync,
                "priceLevelPicker: using venue master (" + venuePriceLevels.size + ") " +
                    venuePriceLevels.joinToString { "${it.id}=${it.name}" }
            )
            // Returned as they are.
            return venuePriceLevels
        }
        // Catalog-default names map to the venue's default level; unresolved ones are skipped.
        val productLevelNames = repository.collectDistinctPriceLevelNames().mapNotNull { levelName ->
            if (ProductLocationResolver.isCatalogDefaultPriceLevelName(levelName)) {
                ProductLocationResolver.resolveCatalogDefaultVenueLevel(
                    tillConfigStore.venuePriceLevels,
                    tillConfigStore.defaultPriceLevel
                )?.name
            } else {
                // Other names are kept as they are.
                levelName
            }
        }.distinct()
        // With venue levels disabled, every catalog name is shown with an empty id.
        val levels = if (!tillConfigStore.venuePriceLevelsEnabled) {
            // Names only, with no ids.
            productLevelNames.map { PriceLevelRef("", it) }
        } else {
            // Otherwise names that map to a venue level use its ref; unknown names are kept with
            // an empty id unless they are catalog-default names. Duplicates are removed
            // case-insensitively.
            productLevelNames.mapNotNull { levelName ->
                tillConfigStore.findVenuePriceLevelByName(levelName)
                    ?: levelName.takeUnless { ProductLocationResolver.isCatalogDefaultPriceLevelName(it) }
                        ?.let { PriceLevelRef("", it) }
            }.distinctBy { it.name.lowercase(Locale.ROOT) }
        }
        // Logs why the catalog fallback was used.
        ComponentLogger.log(
            getApplication<Application>(),
            ComponentLogger.Component.ConfigSync,
            "priceLevelPicker: venue master empty; products=" + productLevelNames.size +
                " showing=" + levels.size + " enabled=" + tillConfigStore.venuePriceLevelsEnabled
        )
        // Picker list.
        return levels
    }

    /** Drops an order price level override that no longer resolves against the till config. */
    private fun reconcileStaleOrderPriceLevelOverride() {
        // No override, nothing to check.
        if (!_orderPriceLevelOverride.value.isSet) return
        // Still resolvable, so it is kept.
        if (ProductLocationResolver.resolveOrderPriceLevel(
                tillConfigStore,
                _orderPriceLevelOverride.value.id,
                _orderPriceLevelOverride.value.name
            ) != null
        ) return
        // Captured before clearing, for the log.
        val id = _orderPriceLevelOverride.value.id
        // Captured before clearing, for the log.
        val name = _orderPriceLevelOverride.value.name
        // Unlike dropStaleOrderPriceLevelOverrideIfNeeded, this reprices the basket through the
        // default flag.
        setOrderPriceLevelOverride(null, null)
        // Logs the cleared override and the till default.
        ComponentLogger.log(
            getApplication<Application>(),
            ComponentLogger.Component.ConfigSync,
            "priceLevelOverride cleared (stale) id=" + (id ?: "(none)") + " name=" + (name ?: "(none)") +
                " tillDefault=" + (tillConfigStore.defaultPriceLevel ?: "(none)")
        )
    }

    /**
     * Walk-in sales are always ready.
     */
    fun isTableJournalReady(): Boolean =
        _currentTable.value == null || _tableJournalReady.value

    /**
     * True for walk-in; on a table, only once that table's journal has been applied.
     */
    fun isTableJournalSyncedForSave(): Boolean {
        // No table means nothing to sync.
        val tableSsuuid = _currentTable.value?.first ?: return true
        // True only after a load for this ssuuid.
        return tableJournalLoadedSsuuid == tableSsuuid
    }

    /**
     * Pending adds or queued voids both count as unsaved.
     */
    fun hasUnsavedTableJournalChanges(): Boolean =
        _currentTable.value != null &&
            (_pendingItems.value.isNotEmpty() || _pendingTabVoids.value.isNotEmpty())

    /**
     * Feeds the "Not Online" banner.
     */
    fun setDeviceOnline(online: Boolean) {
        _deviceOnline.value = online
    }

    /**
     * internal so the upload paths in this file can report reachability.
     */
    internal fun markSyncApiReachable(reachable: Boolean) {
        // Feeds the "Not Online" banner.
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
        // Launched in viewModelScope, so the work is cancelled if the view model is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            // Errors are caught so one failed table job does not crash the scope.
            runCatching { block() }
                .onFailure { err ->
                    if (err is CancellationException) throw err
                    // Other errors are only printed; callers never learn the job failed.
                    err.printStackTrace()
                }
        }
    }

    /**
     * Local half of a split payment: removes the paid lines from the parent tab's server and
     * pending lists before the server catches up.
     */
    private fun applyLocalSplitRemovalFromParent(splitLines: List<TableSplitLineSelection>) {
        // Only indices that still fall within the server list are netted off it.
        val n = _serverTableItems.value.size
        // Filter to server-range indices.
        val valid = splitLines.filter { it.displayIndex < n }
        // The line objects to remove.
        val removeInstances = valid.map { it.item }
        // Nothing to remove from the server list.
        if (removeInstances.isNotEmpty()) {
            // Negated lines subtract quantity from matching journal lines.
            _serverTableItems.value = mergeTabLinesInto(
                _serverTableItems.value,
                removeInstances.map { it.copy(quantity = -abs(it.quantity)) }
            )
        }
        // Pending lines are reduced by all split lines, including those picked from pending.
        _pendingItems.value = _pendingItems.value.toMutableList().apply {
            subtractMovedLinesFromBasket(this, splitLines.map { it.item })
        }.filter { it.quantity > 0 }
        // Total recomputed locally.
        syncCurrentTableTotalFromJournal()
        // Tab percentage reapplied to what remains pending.
        reapplyMemberDiscountAfterBasketChange()
    }

    /**
     * Server half of a split payment, run in the background. It creates a child table, moves the
     * paid lines there, waits for upload, then saves the split settlement on the child. Any
     * failure throws and stops the later steps.
     */
    internal suspend fun runSplitPayServerWork(work: SplitPayServerWork) {
        // The split session captured at completion.
        val p = work.pending
        // Parent name, used for the child's name.
        val sourceName = p.sourceName
        // error() throws IllegalStateException, so a failed child open stops before anything is
        // moved.
        val child = createSplitChildTableInternal(sourceName)
            ?: error("Failed to create split table")
        // All split lines, merged into one set for the child.
        val newChildLines = mergeTabLinesInto(emptyList(), p.splitLines.map { it.item })
        // Blocks until the upload batch finishes, so the settlement below targets a child that
        // already holds the lines.
        if (!uploadStoredSaleLineTransfer(
                sourceSsuuid = p.sourceSsuuid,
                sourceName = sourceName,
                targetSsuuid = child.ssuuid,
                targetName = child.name,
                linesForTarget = newChildLines,
                linesToRemoveFromSourceServer = work.serverLinesForRemoval,
                blockUntilUploaded = true
            )
        ) {
            // Stops before the settlement is saved.
            error("Could not move items to split table")
        }
        // itemsAlreadyOnTab means the settlement uploads no lines of its own, since the transfer
        // already put them on the child.
        saveSplitTransaction(
            reference = work.reference,
            items = p.splitLines.map { it.item },
            payments = work.payments,
            changeGiven = work.changeGiven,
            saleUuid = work.saleUuid,
            storedSaleId = child.ssuuid,
            tableName = child.name,
            itemsAlreadyOnTab = true,
            clientTxnId = work.clientTxnId
        )
        // Traces the settlement send.
        TableActionTrace.trace(
            getApplication<Application>(),
            "SEND_TRANSACTION",
            "child settlement ssuuid=${child.ssuuid}"
        )
        // Sends the settlement immediately.
        val batch = uploadPendingTransactionsBatch()
        // Any failed upload is left to the worker to retry.
        if (!batch.allSucceeded) {
            // Schedules a retry.
            TransactionUploadWorker.enqueue(getApplication<Application>())
        }
    }

    /**
     * Stores the picked lines as a pending split and returns a preview for the payment screen. It
     * returns null while another split is pending, outside split mode, with no lines or with no
     * table.
     */
    fun beginTableSplitPayment(splitLines: List<TableSplitLineSelection>): TableSplitPaymentPreview? {
        // One split payment at a time.
        if (pendingTableSplitPay != null) return null
        // Split mode is required.
        if (!_tableSplitItemMode.value) return null
        // Nothing picked.
        if (splitLines.isEmpty()) return null
        val items = splitLines.map { it.item }
        // Nothing to pay.
        if (items.isEmpty()) return null
        // A table must be open.
        val table = _currentTable.value ?: return null
        // Captures the source table now, so a later table change does not redirect the payment.
        pendingTableSplitPay = PendingTableSplitPay(
            splitLines,
            table.first,
            table.second
        )
        // The preview total is the sum of the picked line totals.
        return TableSplitPaymentPreview(
            items,
            items.sumOf { it.lineTotal },
            table.second
        )
    }

    fun cancelPendingTableSplitPay() {
        // Drops the session; no lines were changed yet.
        pendingTableSplitPay = null
    }

    /**
     * True while a split payment awaits completion.
     */
    fun hasPendingTableSplitPay(): Boolean = pendingTableSplitPay != null

    fun enterTableSplitItemMode() {
        // Split mode only applies to an open table.
        if (_currentTable.value == null) return
        // Pending duplicates of server lines are removed first, so display indices match what the
        // user sees.
        dropPendingOverlappingServer()
        // Selection starts empty.
        _tableSplitSelectedIndices.value = emptySet()
        // Resolved lines start empty.
        _tableSplitResolvedItems.value = emptyMap()
        // Split mode on.
        _tableSplitItemMode.value = true
    }

    fun exitTableSplitItemMode() {
        // Leaves split mode.
        _tableSplitItemMode.value = false
        // Clears the selection.
        _tableSplitSelectedIndices.value = emptySet()
        // Clears the resolved lines.
        _tableSplitResolvedItems.value = emptyMap()
    }

    /**
     * Whether the index is currently picked.
     */
    fun isTableSplitLineSelected(displayIndex: Int): Boolean =
        displayIndex in _tableSplitSelectedIndices.value

    fun confirmTableSplitLineSelection(displayIndex: Int, item: BasketItem) {
        // Ignored outside split mode.
        if (!_tableSplitItemMode.value) return
        // Adds the index.
        _tableSplitSelectedIndices.value = _tableSplitSelectedIndices.value + displayIndex
        // The UI passes the resolved line so later steps do not re-read the lists, which may have
        // shifted.
        _tableSplitResolvedItems.value = _tableSplitResolvedItems.value + (displayIndex to item)
    }

    /** Remove a line from the split selection. */
    fun deselectTableSplitLine(displayIndex: Int) {
        // Removes the index.
        _tableSplitSelectedIndices.value = _tableSplitSelectedIndices.value - displayIndex
        // Removes its resolved line.
        _tableSplitResolvedItems.value = _tableSplitResolvedItems.value - displayIndex
    }

    /**
     * Returns null if any index has no resolved line, so callers cannot build a partial split.
     */
    fun tableSplitLineSelectionsFor(indices: Set<Int>): List<TableSplitLineSelection>? {
        // No indices gives an empty list.
        if (indices.isEmpty()) return emptyList()
        // The resolved lines by index.
        val resolved = _tableSplitResolvedItems.value
        // Sorted display order.
        return indices.sorted().map { index ->
            TableSplitLineSelection(index, resolved[index] ?: return null)
        }
    }

    /**
     * Unlike tableSplitLineSelectionsFor, missing entries are skipped instead of failing.
     */
    fun selectedBasketItemsForSplit(): List<BasketItem> {
        // Sorted selection.
        val indices = _tableSplitSelectedIndices.value.sorted()
        // Resolved lines by index.
        val resolved = _tableSplitResolvedItems.value
        // Lines without a resolved entry are left out.
        return indices.mapNotNull { resolved[it] }
    }

    /**
     * Resolve the next split child name from the cached open tables of the venue
     * plus the names already reserved for split children.
     */
    suspend fun computeNextSplitChildTableName(parentName: String): String {
        // No venue: only the parent name is used.
        val venueId = tillConfigStore.venueId?.trim().orEmpty()
        // Gives "Split 1" when nothing is known.
        if (venueId.isEmpty()) return nextSplitChildName(parentName, emptyList())
        // Names reserved by a child table still opening are counted, so two splits at once pick
        // different numbers.
        val names = tableRepo.getCachedOpenTables(venueId).map { it.name } + reservedSplitChildNames
        // Next free number.
        return nextSplitChildName(parentName, names)
    }

    /**
     * Next child name: one above the highest existing number.
     */
    private fun nextSplitChildName(parentName: String, existingNames: Collection<String>): String {
        // Prefix that child names share.
        val prefix = "$parentName Split "
        // For example, "Table 4 Split 1" and "Table 4 Split 3" exist, so the result is "Table 4
        // Split 4"; gaps are not reused.
        val maxN = existingNames
            .mapNotNull { name ->
                when {
                    // Non-numeric suffixes are ignored.
                    name.startsWith(prefix) -> name.removePrefix(prefix).trim().toIntOrNull()
                    else -> null
                }
            }
            .maxOrNull() ?: 0
        // One above the highest number found.
        return "$parentName Split ${maxN + 1}"
    }

    /** Create a split child table while holding the split pay lock. */
    suspend fun createSplitChildTable(parentTableName: String): TableServiceRepository.TableHeader? {
        // Same mutex as completePendingTableSplitPay, so a manual child open and a split payment
        // cannot pick the same name.
        tableSplitPayMutex.withLock {
            // Runs the open while holding the lock.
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
        // Held across naming, local removal and queueing, so two completions cannot overlap.
        tableSplitPayMutex.withLock {
            // No session means it expired or was cancelled.
            val pending = pendingTableSplitPay
                ?: return TableSplitCompleteResult.Error("Split payment session expired")
            // Taken now, so a retry cannot complete the same split twice.
            pendingTableSplitPay = null

            // Server count before the local removal changes it.
            val retainedCount = _serverTableItems.value.size
            // Only lines picked from the server list need removing from the server ticket; pending
            // picks were never uploaded.
            val paidItems = mergeTabLinesInto(
                emptyList(),
                pending.splitLines
                    .filter { it.displayIndex < retainedCount }
                    .map { it.item },
            )

            // Returned to the caller and used as the settlement's client transaction id, so both
            // refer to the same row.
            val clientRef = UUID.randomUUID().toString()
            // Name shown to the user. The background job works out its own name again when it
            // opens the child.
            val childTableName = computeNextSplitChildTableName(pending.sourceName)
            // Optimistic local removal before any server work.
            applyLocalSplitRemovalFromParent(pending.splitLines)
            // Leaves split mode.
            exitTableSplitItemMode()

            // The cached table summary needs a venue.
            val venueId = tillConfigStore.venueId?.trim().orEmpty()
            // Pending-only splits never changed the server summary.
            if (venueId.isNotEmpty() && paidItems.isNotEmpty()) {
                // Absolute quantities of the paid lines.
                val paidQty = journalItemQtyCount(paidItems)
                // Total of the paid lines.
                val paidAmount = paidItems.sumOf { it.lineTotal }
                // The cached parent summary is lowered now.
                tableRepo.adjustLocalTableSummary(
                    venueId = venueId,
                    ssuuid = pending.sourceSsuuid,
                    name = pending.sourceName,
                    deltaTotal = -paidAmount,
                    deltaItemQty = -paidQty,
                )
            }

            // Everything the background job needs, captured as values.
            val work = SplitPayServerWork(
                pending = pending,
                serverLinesForRemoval = paidItems,
                reference = reference,
                payments = payments,
                changeGiven = changeGiven,
                saleUuid = saleUuid,
                clientTxnId = clientRef,
            )
            // The call returns before the server work runs. Failures there are only printed.
            enqueueBackgroundTableSync("split_pay") {
                // Child open, transfer and settlement.
                runSplitPayServerWork(work)
            }
            // Success means queued, not uploaded.
            return TableSplitCompleteResult.Success(clientRef, childTableName)
        }
    }

    // == Split-bill child-table allocation ===================================
    // A child name stays reserved while its table is being opened.

    private suspend fun createSplitChildTableInternal(
        parentTableName: String,
    ): TableServiceRepository.TableHeader? {
        // No venue means no table can be opened.
        val venueId = tillConfigStore.venueId?.trim().orEmpty()
        // Returns null without a venue.
        if (venueId.isEmpty()) return null
        // Next free child name.
        val childName = computeNextSplitChildTableName(parentTableName)
        // Reserved before the network call, so a parallel caller skips this name.
        reservedSplitChildNames.add(childName)
        // Opens the child table on the server.
        return try {
            // Opens a table under the child name for the current staff user.
            val header = tableRepo.openTable(
                venueId = venueId,
                name = childName,
                userId = staffSessionStore.userId,
            )
            // Traces the child creation.
            TableActionTrace.trace(
                getApplication(),
                "CREATE_SPLIT_CHILD",
                "table=${header.name} ssuuid=${header.ssuuid}",
            )
            // Header of the new child table.
            header
        } catch (e: Exception) {
            // Logged, and the method returns null.
            Log.e("ProductListViewModel", "createSplitChildTable failed", e)
            // Null tells callers the open failed.
            null
        } finally {
            // Released whether the open worked or not; afterwards the name appears in the cached
            // open tables, or is free again.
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
        // Nothing to move; no rows are written.
        if (linesForTarget.isEmpty()) return false

        // One timestamp for both references, so the "from" and "to" rows pair up.
        val now = System.currentTimeMillis()

        // Journal semantics: net quantity per stock item on the source order = previous - moved.
        // Lines to remove are stored as negative quantities on the source sale header.
        if (linesToRemoveFromSourceServer.isNotEmpty()) {
            // Each line is negated with its discount, so removal rows cancel the original quantity
            // and value.
            val negativeLines = negateLinesForStoredSaleRemoval(linesToRemoveFromSourceServer)
            // Nothing could be negated.
            if (negativeLines.isEmpty()) {
                // Logs that negation produced no lines.
                ComponentLogger.log(
                    getApplication(),
                    com.veltevel.data.log.ComponentLogger.Component.TransactionLog,
                    "TABLE_XFER_NEGATE_EMPTY source=$sourceSsuuid requested=${linesToRemoveFromSourceServer.size}",
                )
                // No rows have been saved yet at this point.
                return false
            }
            // Line count for the trace.
            val lineCount = negativeLines.size
            // Summed quantity, which is negative here.
            val qtyTotal = negativeLines.sumOf { it.quantity }
            // Summed total, which is negative here.
            val lineTotal = negativeLines.sumOf { it.lineTotal }
            // Traces the parent removal.
            TableActionTrace.trace(
                getApplication(),
                "SPLIT_TXN_1_REMOVE_FROM_PARENT",
                "ssuuid=$sourceSsuuid lines=$lineCount qty=$qtyTotal total=${String.format("%.2f", lineTotal)}",
            )
            // Saved as an unpaid tab_add on the source. Kitchen printing is off, since these items
            // were already made.
            saveTransaction(
                "TXN-$now-xfer-from",
                negativeLines,
                "none",
                null,
                0.0,
                storedSaleId = sourceSsuuid,
                tableName = sourceName,
                queueKitchenAfterSave = false,
            )
        }

        // Add to child
        run {
            // Line count for the trace.
            val lineCount = linesForTarget.size
            // Traces the child add.
            TableActionTrace.trace(
                getApplication(),
                "SPLIT_TXN_2_ADD_TO_CHILD",
                "ssuuid=$targetSsuuid lines=$lineCount",
            )
            // Same unpaid save on the target, again without kitchen tickets.
            saveTransaction(
                "TXN-$now-xfer-to",
                linesForTarget,
                "none",
                null,
                0.0,
                storedSaleId = targetSsuuid,
                tableName = targetName,
                queueKitchenAfterSave = false,
            )
        }

        // Optimistic: reflect source journal immediately (negative lines net out qty/stock on the wire).
        if (!skipLocalJournalUpdate) {
            // Only the open tab shows the change at once.
            val openHdr = _currentTable.value
            // The source is the open table.
            if (openHdr?.first == sourceSsuuid) {
                // Negated lines for the local journal.
                val neg = linesToRemoveFromSourceServer.map { ln ->
                    ln.copy(quantity = -abs(ln.quantity))
                }
                // Something to remove.
                if (neg.isNotEmpty()) {
                    // Negated quantities reduce or drop the matching journal lines.
                    _serverTableItems.value = mergeTabLinesInto(_serverTableItems.value, neg)
                    // Total recomputed locally.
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
        // The cached summaries need a venue.
        if (venueIdForSummary.isNotEmpty()) {
            // Callers that already adjusted the parent summary skip this through
            // skipLocalJournalUpdate.
            if (linesToRemoveFromSourceServer.isNotEmpty() && !skipLocalJournalUpdate) {
                // Absolute quantity that left the parent.
                val seats = journalItemQtyCount(linesToRemoveFromSourceServer)
                // Total that left the parent.
                val total = linesToRemoveFromSourceServer.sumOf { it.lineTotal }
                // Cached parent summary lowered.
                val updated = tableRepo.adjustLocalTableSummary(
                    venueId = venueIdForSummary,
                    ssuuid = sourceSsuuid,
                    name = sourceName,
                    deltaTotal = -total,
                    deltaItemQty = -seats,
                )
                // Traces the parent summary change.
                TableActionTrace.trace(
                    getApplication(),
                    "UPDATE_SUMMARY",
                    "parent ssuuid=$sourceSsuuid -qty=$seats newQty=${updated?.itemQtyCount} newBalance=${updated?.total?.let { String.format("%.2f", it) }}",
                )
            }
            // Total that landed on the child.
            val targetTotal = linesForTarget.sumOf { it.lineTotal }
            // Quantity that landed on the child.
            val targetSeats = journalItemQtyCount(linesForTarget)
            // Cached child summary raised.
            val updatedTarget = tableRepo.addToLocalTableSummary(
                venueId = venueIdForSummary,
                ssuuid = targetSsuuid,
                name = targetName,
                addedTotal = targetTotal,
                addedItemQty = targetSeats,
            )
            // Traces the child summary change.
            TableActionTrace.trace(
                getApplication(),
                "UPDATE_SUMMARY",
                "child ssuuid=$targetSsuuid +qty=$targetSeats newQty=${updatedTarget?.itemQtyCount} newBalance=${updatedTarget?.total?.let { String.format("%.2f", it) }}",
            )
        }

        // Unsent tab adds of the source may still hold the moved lines. They are trimmed, so the
        // upload does not put them back on the parent.
        pruneTransferredItemsFromPendingSourceTabAdds(sourceSsuuid, linesForTarget)

        // Optimistic Touch: only the items actually moved disappear from the basket.
        val basketList = _pendingItems.value.toMutableList()
        // Lines sent to the target are taken out of the pending list.
        subtractMovedLinesFromBasket(basketList, linesForTarget)
        // Zero or negative leftovers are dropped.
        _pendingItems.value = basketList.filter { it.quantity > 0 }
        // Tab percentage reapplied to what remains pending.
        reapplyMemberDiscountAfterBasketChange()

        // Traces whether the upload is awaited or queued.
        TableActionTrace.trace(
            getApplication(),
            "SEND_TRANSACTION",
            "split xfer parent=$sourceSsuuid child=$targetSsuuid (${if (blockUntilUploaded) "uploading" else "queued"})",
        )

        // Async: enqueue and return immediately.
        // Sync: same upload path, but wait for it before returning.
        if (!blockUntilUploaded) {
            // The upload runs in the background; true here means the rows are stored locally, not
            // that they reached the server.
            enqueueBackgroundTableSync(
                "split_xfer",
                ProductListViewModelUploadStoredSaleLineTransfer8(
                    this@ProductListViewModel,
                    sourceSsuuid,
                    targetSsuuid,
                    linesToRemoveFromSourceServer,
                    linesForTarget,
                ),
            )
            // Queued; the upload is not awaited.
            return true
        }

        // Blocking path: the result reflects the upload batch.
        return flushXferUpload(
            sourceSsuuid,
            targetSsuuid,
            linesToRemoveFromSourceServer,
            linesForTarget,
        )
    }

    /**
     * Uploads queued transactions after a line transfer between stored sales; on failure the
     * upload worker is scheduled to retry.
     */
    internal suspend fun flushXferUpload(
        sourceId: String,
        targetId: String,
        removedFromParent: List<BasketItem>,
        addedToTarget: List<BasketItem>
    ): Boolean {
        // Uploads every pending row, not just the two transfer rows.
        val batchResult = uploadPendingTransactionsBatch()
        // One failed row makes the whole batch count as failed.
        if (!batchResult.allSucceeded) {
            // Traces the failure.
            TableActionTrace.trace(
                getApplication<Application>(),
                "SEND_TRANSACTION_FAILED",
                "split xfer parent=$sourceId child=$targetId"
            )
            // The rows stay queued for the worker to retry.
            TransactionUploadWorker.enqueue(getApplication<Application>())
            // Reports failure.
            return false
        }
        // Logs the successful upload.
        ComponentLogger.log(
            getApplication<Application>(),
            ComponentLogger.Component.TransactionLog,
            "TABLE_XFER_UPLOAD_OK source=$sourceId target=$targetId removedFromParent=${removedFromParent.size} addedToTarget=${addedToTarget.size}"
        )
        // Reports success.
        return true
    }

    suspend fun transferSplitItemsToStoredSale(
        targetSsuuid: String,
        targetName: String,
        splitLines: List<TableSplitLineSelection>
    ): Boolean = withContext(Dispatchers.IO) {
        // Needs an open table as the source.
        val (sourceSsuuid, sourceName) = _currentTable.value ?: return@withContext false
        // Moving to the same tab is refused.
        if (targetSsuuid == sourceSsuuid) return@withContext false
        // Nothing picked.
        if (splitLines.isEmpty()) return@withContext false
        // Removes pending duplicates of server lines first, so display indices line up with the
        // split picks.
        dropPendingOverlappingServer()
        // Server count that display indices are compared with.
        val serverCount = _serverTableItems.value.size
        // Only lines already on the server ticket are removed from the parent.
        val serverLines = splitLines.filter { it.displayIndex < serverCount }.map { it.item }
        // Everything picked, server and pending, goes to the target.
        val linesForTarget = mergeTabLinesInto(emptyList(), splitLines.map { it.item })
        // Nothing to move.
        if (linesForTarget.isEmpty()) return@withContext false
        // Waits for the upload, so the result reflects the server.
        val uploaded = uploadStoredSaleLineTransfer(
            sourceSsuuid,
            sourceName,
            targetSsuuid,
            targetName,
            linesForTarget,
            mergeTabLinesInto(emptyList(), serverLines),
            true
        )
        // Split mode is left either way.
        if (!uploaded) {
            // Leaves split mode on failure.
            exitTableSplitItemMode()
            // Failure.
            return@withContext false
        }
        // Marked ready again so the user can keep editing the parent.
        _tableJournalReady.value = true
        // Leaves split mode.
        exitTableSplitItemMode()
        // Success.
        true
    }

    suspend fun transferSelectedItemsToStoredSale(
        targetSsuuid: String,
        targetName: String,
        selectedIndices: Set<Int>
    ): Boolean = withContext(Dispatchers.IO) {
        // Needs an open table as the source.
        val (sourceSsuuid, sourceName) = _currentTable.value ?: return@withContext false
        // Moving to the same tab is refused.
        if (targetSsuuid == sourceSsuuid) return@withContext false
        // Nothing picked.
        if (selectedIndices.isEmpty()) return@withContext false
        // Removes pending duplicates so the indices match the display.
        dropPendingOverlappingServer()
        val (serverSelected, pendingIndices) = partitionSelectedByDisplayIndex(selectedIndices)
        // Indices that fell out of range are skipped.
        val pendingSelected = pendingIndices.mapNotNull { _pendingItems.value.getOrNull(it) }
        // Server and pending picks merged for the target.
        val linesForTarget = mergeTabLinesInto(emptyList(), serverSelected + pendingSelected)
        // Nothing to move.
        if (linesForTarget.isEmpty()) return@withContext false
        // Only the server picks are removed from the source ticket.
        val uploaded = uploadStoredSaleLineTransfer(
            sourceSsuuid,
            sourceName,
            targetSsuuid,
            targetName,
            linesForTarget,
            serverSelected,
            true
        )
        // Split mode is left either way.
        if (!uploaded) {
            // Leaves split mode on failure.
            exitTableSplitItemMode()
            // Failure.
            return@withContext false
        }
        // Marked ready so editing can go on.
        _tableJournalReady.value = true
        // Leaves split mode.
        exitTableSplitItemMode()
        // Success.
        true
    }

    /**
     * Null when no table is open.
     */
    fun currentTableSsuuid(): String? = _currentTable.value?.first

    /**
     * Same condition as hasWalkInBasketItems.
     */
    fun hasWalkInBasketForTableDuplicate(): Boolean =
        _currentTable.value == null && _basketItems.value.isNotEmpty()

    /**
     * True only outside a table, with lines.
     */
    fun hasWalkInBasketItems(): Boolean =
        _currentTable.value == null && _basketItems.value.isNotEmpty()

    /**
     * On a table only unsaved pending lines can be held; server lines stay on the tab.
     */
    fun itemsForHoldSale(): List<BasketItem> =
        (if (_currentTable.value != null) _pendingItems else _basketItems).value

    /**
     * Whether anything can be held.
     */
    fun hasItemsForHoldSale(): Boolean = itemsForHoldSale().isNotEmpty()

    /**
     * The staff id comes first; the no-staff bypass uses a fixed id; otherwise null, and holding
     * is refused.
     */
    private fun heldSaleOperatorId(): String? {
        // The logged-in staff id.
        staffSessionStore.userId?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // Fixed id for the bypass.
        if (staffSessionStore.isNoStaffBypass()) return "no-staff"
        // No operator.
        return null
    }

    /**
     * Staff name first, then till name, then location name, then "Till" under the bypass.
     */
    private fun heldSaleOperatorName(): String? {
        staffSessionStore.fullName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        tillConfigStore.tillName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        tillConfigStore.locationName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return if (staffSessionStore.isNoStaffBypass()) "Till" else null
    }

    /**
     * Saves the pending or basket lines as a held sale on the server, then clears them locally.
     * Failures return Error and leave the lines in place.
     */
    suspend fun holdCurrentWalkInBasket(): HeldSaleOpResult = withContext(Dispatchers.IO) {
        try {
            // Without an operator the UI must ask for staff.
            val operatorId = heldSaleOperatorId() ?: return@withContext HeldSaleOpResult.NeedsStaff
            // Decides which list is held and cleared.
            val table = _currentTable.value != null
            val items = if (table) _pendingItems.value else _basketItems.value
            // Nothing to hold.
            if (items.isEmpty()) return@withContext HeldSaleOpResult.EmptyBasket
            // Held sales are venue-scoped.
            val venueId = tillConfigStore.venueId?.trim().orEmpty()
            // Error without a venue.
            if (venueId.isEmpty()) return@withContext HeldSaleOpResult.Error("Till is not synced to a venue")
            // Null means sync is not configured.
            val api = HeldSaleApi.create(getApplication()) ?: return@withContext HeldSaleOpResult.Error("Sync is not configured")

            // Read before the hold, so a recalled sale being held again can replace its old copy.
            val replaceId = recalledHeldSaleId
            // The first line's product name labels the held sale.
            val label = items.first().productName
            // Shown in the list as the sale's total.
            val total = items.sumOf { it.lineTotal }
            // Lines serialized in the same format as transaction lines.
            val lineItems = JSONArray().apply {
                items.forEach { put(basketItemToLineJson(it)) }
            }

            // Logs the start of the hold.
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.HeldSale,
                "HELD_SALE_HOLD_START items=${items.size} total=$total table=$table operator=$operatorId venue=$venueId till=${tillIdStore.tillId}"
            )

            // A new event id on every call.
            val result = api.hold(
                venueId = venueId,
                operatorId = operatorId,
                items = lineItems,
                label = label,
                tillId = tillIdStore.tillId,
                clientEventId = UUID.randomUUID().toString(),
                operatorName = heldSaleOperatorName(),
                displayTotal = total,
            )
            // A missing id counts as failure, and the lines are kept.
            if (!result.ok || result.id.isNullOrBlank()) {
                return@withContext HeldSaleOpResult.Error(result.error)
            }
            // A re-held recalled sale replaces its previous server copy
            if (!replaceId.isNullOrBlank() && replaceId != result.id) {
                // The result of the delete is not checked.
                api.delete(replaceId)
            }
            // The recalled id is done with.
            recalledHeldSaleId = null

            // Lists are cleared on the main thread.
            withContext(Dispatchers.Main) {
                // Only the held list is cleared.
                if (table) {
                    _pendingItems.value = emptyList()
                } else {
                    // Walk-in basket cleared.
                    _basketItems.value = emptyList()
                }
            }
            // Logs the hold with its id and total.
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.HeldSale,
                "HELD_SALE_HOLD id=${result.id} items=${items.size} total=$total (not a sale)",
            )
            // Label and total for the confirmation.
            HeldSaleOpResult.Held(label, total)
        } catch (e: Exception) {
            // Logs the failure.
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.HeldSale,
                "HELD_SALE_HOLD_FAILED ${e.message}",
                e,
            )
            // Error with the exception message, or a fallback.
            HeldSaleOpResult.Error(e.message ?: "Could not hold sale")
        }
    }

    suspend fun listHeldSalesForOperator(): HeldSaleOpResult = withContext(Dispatchers.IO) {
        // Lists only the current operator's held sales.
        val operatorId = heldSaleOperatorId() ?: return@withContext HeldSaleOpResult.NeedsStaff
        // Venue-scoped.
        val venueId = tillConfigStore.venueId?.trim().orEmpty()
        // Error without a venue.
        if (venueId.isEmpty()) return@withContext HeldSaleOpResult.Error("Till is not synced to a venue")
        // Null means sync is not configured.
        val api = HeldSaleApi.create(getApplication()) ?: return@withContext HeldSaleOpResult.Error("Sync is not configured")
        // Held sales for this venue and operator.
        val result = api.list(venueId, operatorId)
        // API failure returned as Error.
        if (!result.ok) return@withContext HeldSaleOpResult.Error(result.error)
        // Logs the count.
        ComponentLogger.log(getApplication(), ComponentLogger.Component.HeldSale, "HELD_SALE_LIST count=${result.sales.size}")
        // The list for the picker.
        HeldSaleOpResult.Listed(result.sales)
    }

    suspend fun recallHeldSale(id: String): HeldSaleOpResult = withContext(Dispatchers.IO) {
        // Recall only works on an empty walk-in basket, so no lines are overwritten.
        if (_currentTable.value != null) return@withContext HeldSaleOpResult.TableOpen
        // Refused while the basket has lines.
        if (_basketItems.value.isNotEmpty()) return@withContext HeldSaleOpResult.BasketBusy
        // Null means sync is not configured.
        val api = HeldSaleApi.create(getApplication()) ?: return@withContext HeldSaleOpResult.Error("Sync is not configured")
        // Fetches the held sale.
        val result = api.recall(id)
        // Payload of the held sale.
        val recall = result.recall
        // Failure or a missing payload.
        if (!result.ok || recall == null) return@withContext HeldSaleOpResult.Error(result.error)

        // Lines that fail parseLineItem (no product id, zero quantity) are dropped.
        val restored = mutableListOf<BasketItem>()
        for (item in recall.items) {
            parseLineItem(item)?.let(restored::add)
        }
        // Nothing usable to restore.
        if (restored.isEmpty()) return@withContext HeldSaleOpResult.Error("Held sale has no items")

        // Kept so a later hold replaces it and a sale finalizes it.
        recalledHeldSaleId = recall.id
        // Basket set on the main thread.
        withContext(Dispatchers.Main) {
            // Replaces the empty basket.
            _basketItems.value = restored
        }
        // Logs the recall.
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.HeldSale,
            "HELD_SALE_RECALL id=${recall.id} items=${restored.size} (not a sale until tendered or added to a table)",
        )
        // Number of restored lines.
        HeldSaleOpResult.Recalled(restored.size)
    }

    /** Delete the held tab from the server — used when the cashier discards without paying. */
    suspend fun deleteHeldSale(id: String): HeldSaleOpResult = withContext(Dispatchers.IO) {
        // Null means sync is not configured.
        val api = HeldSaleApi.create(getApplication())
            ?: return@withContext HeldSaleOpResult.Error("Sync is not configured")
        // Deletes on the server.
        val result = api.delete(id)
        // Deleted.
        if (result.ok) {
            // Forgets the recalled id if it was this sale.
            if (recalledHeldSaleId == id) recalledHeldSaleId = null
            // Logs the delete.
            ComponentLogger.log(getApplication(), ComponentLogger.Component.HeldSale, "HELD_SALE_DELETE id=$id (discarded, no sale)")
            // Reports the delete.
            HeldSaleOpResult.Deleted
        } else {
            // API error.
            HeldSaleOpResult.Error(result.error)
        }
    }

    /** Finalize the recalled held tab against the given transaction in the background. */
    private fun finalizeActiveHeldSale(transactionId: String) {
        // Does nothing unless a held sale was recalled.
        val heldId = recalledHeldSaleId ?: return
        // Cleared before the async call, so a second save cannot finalize it again.
        recalledHeldSaleId = null
        // Fire-and-forget; failure is only logged.
        viewModelScope.launch(Dispatchers.IO) {
            // No API client means no finalize.
            val api = HeldSaleApi.create(getApplication()) ?: return@launch
            // Links the held sale to the transaction.
            val result = api.finalize(heldId, transactionId)
            // Logs the outcome.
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
        // Needs an open table.
        val table = _currentTable.value ?: return false
        // A blank ssuuid cannot be merged.
        if (table.first.isBlank()) return false
        // Server lines.
        val server = _serverTableItems.value
        // Pending lines already echoed by the server do not count.
        val pending = pendingNotAlreadyOnServerJournal(server, _pendingItems.value)
        // Either list having lines is enough.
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
        // Only from a walk-in sale.
        if (_currentTable.value != null) return@withContext false
        // Nothing to merge.
        if (_basketItems.value.isEmpty()) return@withContext false
        // Traces the merge request.
        TableActionTrace.trace(
            getApplication(),
            "TABLE_MERGE_BASKET",
            "target=$targetSsuuid lines=${_basketItems.value.size} pending_until_save",
        )
        // Opening the target moves the basket lines into its pending list; they reach the server
        // only when the tab is saved.
        selectTableAndOpen(targetSsuuid, targetName, total)
        // True means the lines are staged, not saved.
        true
    }

    /** Append the currently open tab (server + pending local lines) into the target tab. */
    suspend fun mergeCurrentTableInto(targetSsuuid: String, targetName: String): Boolean = withContext(Dispatchers.IO) {
        // Needs an open source table.
        val (sourceSsuuid, sourceName) = _currentTable.value ?: return@withContext false
        // Merging into itself is refused.
        if (sourceSsuuid == targetSsuuid) return@withContext false
        // Unsaved pending lines and voids are saved to the source first, so the move works from
        // the server's view.
        if (hasUnsavedTableJournalChanges()) {
            // Saves the pending adds and voids.
            val journalSaved = addBasketToTable()
            // Stops only when the save failed and changes remain.
            if (!journalSaved && hasUnsavedTableJournalChanges()) return@withContext false
        }
        // Current server lines.
        val server = _serverTableItems.value
        // Pending lines not yet on the server.
        val pending = pendingNotAlreadyOnServerJournal(server, _pendingItems.value)
        // Merged into one set for the target.
        val merged = mergeTabLinesInto(emptyList(), server + pending)
        // Nothing to move.
        if (merged.isEmpty()) return@withContext false
        // Traces the merge.
        TableActionTrace.trace(
            getApplication(),
            "TABLE_MERGE",
            "from=$sourceSsuuid to=$targetSsuuid lines=${merged.size}",
        )
        // Every server line is removed from the source; pending lines are only added to the
        // target.
        val merged_ok = uploadStoredSaleLineTransfer(
            sourceSsuuid = sourceSsuuid,
            sourceName = sourceName,
            targetSsuuid = targetSsuuid,
            targetName = targetName,
            linesForTarget = merged,
            linesToRemoveFromSourceServer = server,
            blockUntilUploaded = true,
        )
        // Source is kept open on failure.
        if (!merged_ok) return@withContext false
        // Leaves the source tab.
        clearCurrentTable()
        // Opens the merged target tab.
        selectTableAndOpen(targetSsuuid, targetName)
        // Success.
        true
    }

    /** Recompute the open table's total locally from its server and pending lines — no server read or write. */
    fun syncCurrentTableTotalFromJournal() {
        // Only meaningful with a table open.
        if (_currentTable.value == null) return
        // Server lines.
        val server = _serverTableItems.value
        // Pending lines not yet on the server.
        val pending = pendingNotAlreadyOnServerJournal(server, _pendingItems.value)
        // For example, server 20.00 plus pending 5.50 gives 25.50. A net-negative tab shows 0.
        val journalTotal = (server.sumOf { it.lineTotal } + pending.sumOf { it.lineTotal }).coerceAtLeast(0.0)
        // Local total.
        _currentTableTotal.value = journalTotal
    }

    /** Reconcile the local table summary with the server's total and item count in the background. */
    private fun reconcileTableSummaryInBackground(
        ssuuid: String,
        tableName: String,
        serverTotal: Double,
        serverItemQty: Int,
    ) {
        // Background; the reconciliation result is not reported back.
        viewModelScope.launch(Dispatchers.IO) {
            // Needs a venue.
            val venueId = tillConfigStore.venueId?.trim().orEmpty()
            // No venue, nothing to reconcile.
            if (venueId.isEmpty()) return@launch
            // The table repository decides whether the cached summary needs updating.
            tableRepo.reconcileLocalTableSummaryFromServerIfNeeded(
                venueId = venueId,
                ssuuid = ssuuid,
                name = tableName,
                serverTotal = serverTotal,
                serverItemQty = serverItemQty,
            )
        }
    }

    /**
     * Server picks are returned as lines; pending picks as pending-list indices.
     */
    private fun partitionSelectedByDisplayIndex(selectedIndices: Set<Int>): Pair<List<BasketItem>, List<Int>> {
        // Server lines at the time of the call.
        val server = _serverTableItems.value
        val fromServer = mutableListOf<BasketItem>()
        val fromPendingIndices = mutableListOf<Int>()
        // Sorted, so output follows display order.
        selectedIndices.sorted().forEach { idx ->
            when {
                // Index inside the server list.
                idx < server.size -> server.getOrNull(idx)?.let { fromServer.add(it) }
                else -> {
                    // Offset into the pending list.
                    val pendIdx = idx - server.size
                    // Out-of-range picks are dropped.
                    if (pendIdx >= 0 && pendIdx < _pendingItems.value.size) fromPendingIndices.add(pendIdx)
                }
            }
        }
        // Server lines and pending indices.
        return fromServer to fromPendingIndices
    }

    /**
     * Pending lines the server journal does not already hold. Configured lines are matched one to
     * one against server lines; other lines are kept only while the server falls short of them.
     */
    private fun pendingNotAlreadyOnServerJournal(
        server: List<BasketItem>,
        pending: List<BasketItem>
    ): List<BasketItem> {
        // Nothing to compare, so every pending line is kept.
        if (server.isEmpty() || pending.isEmpty()) return pending
        // A copy, so each configured server line can be matched at most once.
        val remainingServer = server.toMutableList()
        return pending.filterNot { line ->
            if (line.configuratorSelections.isNotEmpty()) {
                // Configured lines must match exactly on key, quantity and price.
                val idx = remainingServer.indexOfFirst { pendingLineExactlyMatches(line, it) }
                // A match was found.
                if (idx >= 0) {
                    // That server line is used up.
                    remainingServer.removeAt(idx)
                    // Drops the pending line.
                    return@filterNot true
                }
                // No match; the line is kept.
                false
            } else {
                // For example, server Cola x2 drops a pending Cola x2 (shortfall 0), but keeps a
                // pending Cola x3 whole (shortfall 1).
                pendingLineShortfall(remainingServer, line) <= 0
            }
        }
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
        // Other sales, and walk-ins, upload the displayed payment lines as they are.
        if (storedSaleId.isNullOrBlank() || storedSaleId != _currentTable.value?.first) {
            // Lines as shown for payment.
            return itemsForPayment
        }
        // Current server lines.
        val server = _serverTableItems.value
        // Unpaid tab save: only quantities the server does not already hold are sent.
        if (paymentMethod == "none") {
            // Net shortfall lines.
            return netPendingTabAddLines(server, _pendingItems.value)
        }
        // Paid settlement of the open tab: pending lines not yet on the server, with the tab's
        // percentage reapplied.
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
        // Selects which open trace is written.
        if (afterCreate) {
            // Trace for a table opened right after creation.
            TableActionTrace.traceOpenAfterCreate(getApplication(), name, ssuuid)
        } else {
            // Trace for a normal table open.
            TableActionTrace.traceOpenTable(getApplication(), name, ssuuid)
        }
        // Logs the selection.
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "TABLE_SELECT table=$name ssuuid=$ssuuid total=${total ?: 0}"
        )
        // The tab percentage is read again from the server when the journal loads.
        tableTabDiscountPercent = null
        // Journal is not ready until a load sets it for this ssuuid.
        _tableJournalReady.value = false
        // Now the current table.
        _currentTable.value = ssuuid to name
        // Caller's total, possibly null, until the journal is recomputed.
        _currentTableTotal.value = total
        // Carry any basket lines over as pending adds for the selected table.
        if (_basketItems.value.isNotEmpty()) {
            // The basket lines become this tab's pending adds.
            _pendingItems.value = _basketItems.value
            // Basket cleared.
            _basketItems.value = emptyList()
            // Marks them for the duplicate check after the journal loads.
            pendingHoistedFromBasket = true
        } else {
            // Fresh table with no carried lines.
            _pendingItems.value = emptyList()
            // Nothing hoisted.
            pendingHoistedFromBasket = false
            // A member is only kept when basket lines are carried over.
            clearAttachedMemberWithoutReprice()
        }
        // Voids from an earlier table are dropped.
        _pendingTabVoids.value = emptyList()
        // Server lines arrive with the journal load.
        _serverTableItems.value = emptyList()
        // Saves and voids are blocked until a load runs.
        tableJournalLoadedSsuuid = null
    }

    /**
     * Clear the current-table context and all table-tab state, returning to a normal sale.
     */
    fun clearCurrentTable() {
        // Name read before clearing, for the log.
        val tableName = _currentTable.value?.second
        // Ssuuid read before clearing.
        val ssuuid = _currentTable.value?.first
        // Logs only when a table was open.
        if (tableName != null) {
            // Logs the table being cleared.
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.TransactionLog,
                "TABLE_CLEAR table=$tableName"
            )
        }
        // Leaves split mode.
        exitTableSplitItemMode()
        // Nothing is left hoisted.
        pendingHoistedFromBasket = false
        // Tab percentage dropped.
        tableTabDiscountPercent = null
        // No table.
        _currentTable.value = null
        // Total unknown.
        _currentTableTotal.value = null
        // Server lines dropped.
        _serverTableItems.value = emptyList()
        // Pending adds are discarded without an audit; callers save first if needed.
        _pendingItems.value = emptyList()
        // Voids discarded.
        _pendingTabVoids.value = emptyList()
        // Walk-in is always ready.
        _tableJournalReady.value = true
        // No journal loaded.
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
        // Resets table state and hoists basket lines.
        setCurrentTable(ssuuid, name, total, afterCreate)
        // Logs the table open.
        TableBillPrinter.logTableOpen(getApplication(), ssuuid, name)
        // The cached line count is only looked up when a venue is configured.
        val venueId = tillConfigStore.venueId?.trim().orEmpty()
        // Cached item quantity when a venue is set; null otherwise.
        val cachedLineNetQty = if (venueId.isEmpty()) null else tableRepo.getCachedItemQtyCount(venueId, ssuuid)
        // The server side of the open runs in the background.
        enqueueBackgroundTableSync("open_table") { selectTableAndOpen(ssuuid) }
        // The cached quantity, or 0, is reported without waiting for the server.
        TableJournalLoadResult(
            ok = true,
            cachedItemQty = cachedLineNetQty ?: 0
        )
    }

    /** Sets the current table and loads its journal items into the basket. */
    suspend fun selectTableAndLoad(
        ssuuid: String,
        name: String,
        total: Double? = null,
        afterCreate: Boolean = false
    ): TableJournalLoadResult = withContext(Dispatchers.IO) {
        // Resets table state and hoists basket lines.
        setCurrentTable(ssuuid, name, total, afterCreate)
        // Waits for the journal load, unlike selectTableAndOpen.
        loadTableItemsIntoBasket(ssuuid)
    }

    /**
     * Table Service save: sends [_pendingItems] and the negated [_pendingTabVoids] of the current table
     * via [saveTransaction] with `isTable = true`, updates the local table summary and queues a
     * background table sync. Empty pending still saves negated voids.
     *
     * Returns `true` when queued / handled so UI can clear after return.
     */
    suspend fun addBasketToTable(): Boolean = withContext(Dispatchers.IO) {
        // Needs an open table.
        val tbl = _currentTable.value ?: return@withContext false
        // Refused before the journal loads, so adds are not netted against an empty server list.
        if (!_tableJournalReady.value) return@withContext false
        // Stored-sale id.
        val ssuuid = tbl.first
        // Display name.
        val label = tbl.second
        // Refused while the loaded journal belongs to another table.
        if (tableJournalLoadedSsuuid != ssuuid) return@withContext false

        // Snapshots, so lines added during the save are not cleared unsaved.
        val pendingSnapshot = _pendingItems.value
        // Voids snapshot.
        val voidSnapshot = _pendingTabVoids.value
        // Nothing to save.
        if (pendingSnapshot.isEmpty() && voidSnapshot.isEmpty()) {
            // Member is still dropped.
            clearAttachedMemberAfterTableSave()
            // Handled.
            return@withContext true
        }

        // Drop adds already on the server for this tab.
        val addsForTab = netPendingTabAddLines(_serverTableItems.value, pendingSnapshot)
        // Voids go up as negative lines.
        val voidNeg = negateLinesForStoredSaleRemoval(voidSnapshot)
        // Adds and voids are saved in one row.
        val upload = addsForTab + voidNeg
        // Everything was already on the server.
        if (upload.isEmpty()) {
            // Clears pending.
            _pendingItems.value = emptyList()
            // Clears voids.
            _pendingTabVoids.value = emptyList()
            // Member dropped.
            clearAttachedMemberAfterTableSave()
            // Handled.
            return@withContext true
        }

        // Total of the saved row.
        val totalAmount = upload.sumOf { it.lineTotal }
        // Absolute quantity for the trace.
        val journalQtySample = journalItemQtyCount(upload.map { it.copy(quantity = abs(it.quantity)) })
        // Millisecond reference.
        val ref = "TXN-${System.currentTimeMillis()}"

        // Table saves carry no payment method.
        val payMethodId = "none"
        // Nothing was paid.
        val paymentsJson: String? = null
        // Level saved with the row.
        val transactionPriceLevelName = resolvePriceLevelNameForPersist(null, upload)

        // Unpaid save to the stored sale, so saveTransaction classifies it as tab_add.
        saveTransaction(
            reference = ref,
            items = upload,
            paymentMethod = payMethodId,
            paymentsJson = paymentsJson,
            changeGiven = 0.0,
            storedSaleId = ssuuid,
            tableName = label,
            priceLevelName = transactionPriceLevelName,
        )

        // Logs the save.
        ComponentLogger.log(
            getApplication<Application>(),
            ComponentLogger.Component.TransactionLog,
            "TABLE_SAVE table=$ssuuid uploadItems=${upload.size} pending=${pendingSnapshot.size} voids=${voidSnapshot.size} total=$totalAmount qty=$journalQtySample"
        )

        // Traces the send.
        TableActionTrace.trace(
            getApplication(), "SEND_TRANSACTION",
            "ssuuid=$ssuuid ref=$ref lines=${upload.size} adds=${addsForTab.size} voids=${voidNeg.size} qty=$journalQtySample total=${"%.2f".format(totalAmount)} (queued)"
        )

        // Cleared after the save, so failure above keeps them for retry.
        _pendingItems.value = emptyList()
        // Voids cleared.
        _pendingTabVoids.value = emptyList()
        // Adds shown as server lines at once.
        if (addsForTab.isNotEmpty()) {
            // Merged into the journal.
            _serverTableItems.value = mergeTabLinesInto(_serverTableItems.value, addsForTab)
        }
        // Local total.
        syncCurrentTableTotalFromJournal()

        // Update the local table summary right away; skipped when no venue is configured.
        run {
            // The cached summary needs a venue.
            val venueKey = tillConfigStore.venueId?.trim().orEmpty()
            // Skipped without a venue.
            if (venueKey.isEmpty()) return@run

            // Total of the adds.
            val addTotal = addsForTab.sumOf { it.lineTotal }
            // Quantity of the adds.
            val addQty = journalItemQtyCount(addsForTab)
            // Summary raised for adds.
            if (addQty > 0) {
                // Adds to the cached summary.
                val after = tableRepo.addToLocalTableSummary(
                    venueId = venueKey,
                    ssuuid = ssuuid,
                    name = label,
                    addedTotal = addTotal,
                    addedItemQty = addQty
                )
                // Traces the summary change.
                TableActionTrace.trace(
                    getApplication(), "UPDATE_SUMMARY",
                    "ssuuid=$ssuuid +qty=$addQty +total=${"%.2f".format(addTotal)} newQty=${after?.itemQtyCount ?: "?"} newBalance=${after?.let { "%.2f".format(it.total) } ?: "?"}"
                )
            }

            // Total of the voids.
            val voidTotal = voidSnapshot.sumOf { it.lineTotal }
            // Quantity of the voids.
            val voidQty = journalItemQtyCount(voidSnapshot)
            // Summary lowered for voids.
            if (voidQty > 0) {
                // Adjusts the cached summary.
                val after = tableRepo.adjustLocalTableSummary(
                    venueId = venueKey,
                    ssuuid = ssuuid,
                    name = label,
                    deltaTotal = -voidTotal,
                    deltaItemQty = -voidQty
                )
                // Traces the void change.
                TableActionTrace.trace(
                    getApplication(), "UPDATE_SUMMARY",
                    "ssuuid=$ssuuid void -qty=$voidQty newQty=${after?.itemQtyCount} newBalance=${after?.let { "%.2f".format(it.total) }}"
                )
            }
        }

        // The server journal is reloaded in the background to confirm the optimistic update.
        enqueueBackgroundTableSync("table_save") {
            // Reloads and reconciles the summary.
            refreshOpenTabFromServer(ssuuid, reconcileSummary = true, traceLoadFromServer = false)
        }
        // Member dropped after the save.
        clearAttachedMemberAfterTableSave()
        // True means queued locally.
        return@withContext true
    }

    internal suspend fun refreshOpenTabFromServer(
        ssuuid: String,
        reconcileSummary: Boolean,
        traceLoadFromServer: Boolean,
        flushPendingFirst: Boolean = true,
    ): TableJournalLoadResult = withContext(Dispatchers.IO) {
        // A settled local row means the tab was closed on this till, so it is treated as no longer
        // open.
        if (db.transactionDao().countSettlementsForStoredSale(ssuuid) > 0) {
            // Drops the tab.
            return@withContext finishTableNotOpen(ssuuid)
        }

        // Venue for the cached quantity.
        val venueId = tillConfigStore.venueId?.trim().orEmpty()
        // Cached quantity, for the mismatch log in applyStoredSaleResponse.
        val cachedQty =
            if (venueId.isNotEmpty()) tableRepo.getCachedItemQtyCount(venueId, ssuuid) else null

        // A default base URL is used when none is stored.
        val baseUrl = tokenStore.baseUrl ?: "https://pos-sync.example"
        val token = tokenStore.getTokenOrDefault(baseUrl)
        val tillId = tillIdStore.tillId
        // No sync credentials: opened offline from local state.
        if (token.isNullOrBlank() || tillId.isNullOrBlank()) {
            // Offline open.
            return@withContext completeOfflineTableOpen(ssuuid, cachedQty)
        }

        try {
            // Pending rows are uploaded first, so the fetched journal includes local saves.
            if (flushPendingFirst) {
                // Upload result is ignored.
                uploadPendingTransactionsBatch()
            }
            // New client.
            val client = hazeSyncClient(HazeSyncConfig(baseUrl, token, tillId))
            // Fetches the stored sale.
            val storedSale = client.fetchStoredSaleBySsuuid(ssuuid)
            // A missing sale is treated as closed.
            if (storedSale == null) {
                // The server answered, so it is reachable.
                markSyncApiReachable(true)
                // Drops the tab.
                return@withContext finishTableNotOpen(ssuuid)
            }
            // Status defaults to "open" when absent.
            val status = storedSale.optString("status", "open").trim().lowercase()
            // Any other status means closed.
            if (status != "open") {
                // The server answered.
                markSyncApiReachable(true)
                // Drops the tab.
                return@withContext finishTableNotOpen(ssuuid)
            }
            // Reachable.
            markSyncApiReachable(true)
            // Clears the banner cause.
            _tableOpenNetworkUncertain.value = false
            // Applies lines, totals and member.
            return@withContext applyStoredSaleResponse(
                ssuuid = ssuuid,
                data = storedSale,
                cachedQty = cachedQty,
                reconcileSummary = reconcileSummary,
                traceLoadFromServer = traceLoadFromServer,
            )
        } catch (e: Exception) {
            // Logged.
            Log.e("ProductListViewModel", "refreshOpenTabFromServer failed", e)
            // Chooses by error text.
            when {
                // A not-found error closes the tab.
                SyncConnectivity.isLikelyNotFoundError(e.message) -> {
                    // Drops the tab.
                    return@withContext finishTableNotOpen(ssuuid)
                }
                // Network errors fall back to the offline open.
                SyncConnectivity.isLikelyNetworkError(e.message) -> {
                    // Offline open.
                    return@withContext completeOfflineTableOpen(ssuuid, cachedQty)
                }
                else -> {
                    // Any other error also opens offline.
                    return@withContext completeOfflineTableOpen(ssuuid, cachedQty)
                }
            }
        }
    }

    /** Drops a table that is no longer open from the cache and clears it if it is the current one. */
    private suspend fun finishTableNotOpen(ssuuid: String): TableJournalLoadResult {
        // Venue for the cache.
        val venueId = tillConfigStore.venueId?.trim().orEmpty()
        // Cache is only kept per venue.
        if (venueId.isNotEmpty()) {
            // Removed from the cached open tables.
            tableRepo.removeTableFromCache(venueId, ssuuid)
        }
        // Only clears the current table when it is this one.
        if (_currentTable.value?.first == ssuuid) {
            // Returns to a walk-in sale.
            clearCurrentTable()
        }
        // Logs the closed tab.
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TableSync,
            "TABLE_NOT_OPEN ssuuid=$ssuuid",
        )
        // tableNotOpen tells the UI to leave the tab.
        return TableJournalLoadResult(
            ok = false,
            tableNotOpen = true,
        )
    }

    private suspend fun completeOfflineTableOpen(ssuuid: String, cachedQty: Int?): TableJournalLoadResult {
        // Drives the "Not Online" banner.
        markSyncApiReachable(false)
        // Banner cause.
        _tableOpenNetworkUncertain.value = true
        // Offline, server lines stay as they were, and the journal is marked ready for this table
        // anyway.
        if (_currentTable.value?.first == ssuuid) {
            // Resolves hoisted lines.
            consolidateHoistedPendingAfterTableLoad()
            // Drops duplicates.
            dropPendingOverlappingServer()
            // Local total.
            syncCurrentTableTotalFromJournal()
            // Ready so pending adds can be saved.
            _tableJournalReady.value = true
            // Loaded for this ssuuid.
            tableJournalLoadedSsuuid = ssuuid
        }
        // Logs the offline open.
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TableSync,
            "TABLE_OPEN_OFFLINE ssuuid=$ssuuid",
        )
        // ok is true because the tab is usable locally.
        return TableJournalLoadResult(
            ok = true,
            cachedItemQty = cachedQty ?: 0,
            networkUncertain = true,
        )
    }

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
        // Clamped to 0–100.
        val discountPercent = data.optDouble("discount_percentage", 0.0).coerceIn(0.0, 100.0)
        // Open lines from the response.
        var items = parseStoredSaleItems(data)
        // A tab percentage recomputes each line's discount from gross.
        if (discountPercent > 0.0) {
            // Lines carry the percentage.
            items = applyPercentageDiscountToBasketLines(items, discountPercent)
        }
        // Absolute quantity of server lines.
        val serverItemQty = journalItemQtyCount(items)
        // Server total, floored at zero.
        val serverTotal = data.optDouble("total", 0.0).coerceAtLeast(0.0)
        // Sum of parsed lines, floored at zero.
        val journalTotal = items.sumOf { it.lineTotal }.coerceAtLeast(0.0)
        // Prefer the server's total; fall back to the sum of the parsed lines when it is missing.
        val balance = serverTotal.takeIf { it > 0.001 } ?: journalTotal
        // A gap of more than 0.05 between the server total and the parsed lines is logged.
        if (serverTotal > 0.001 && abs(serverTotal - journalTotal) > 0.05) {
            // Logs the total mismatch.
            ComponentLogger.log(
                getApplication<Application>(),
                ComponentLogger.Component.TableSync,
                "TABLE_TOTAL_PARSE_MISMATCH ssuuid=$ssuuid serverTotal=$serverTotal journalTotal=$journalTotal"
            )
        }
        // 0 when unknown.
        val cachedItemQty = cachedQty ?: 0
        // A cached quantity that disagrees is only logged.
        if (cachedItemQty > 0 && cachedItemQty != serverItemQty) {
            // Logs the quantity mismatch.
            ComponentLogger.log(
                getApplication<Application>(),
                ComponentLogger.Component.TableSync,
                "TABLE_RECALL_QTY_MISMATCH ssuuid=$ssuuid cachedItemQty=$cachedItemQty serverItemQty=$serverItemQty"
            )
        }
        // Lines and totals are only applied when this is still the current table.
        val isCurrentTable = _currentTable.value?.first == ssuuid
        // Current table.
        if (isCurrentTable) {
            // The tab percentage comes from the server.
            tableTabDiscountPercent = if (discountPercent > 0.0) discountPercent else null
            // Server lines replaced.
            _serverTableItems.value = items
            // Hoisted lines resolved.
            consolidateHoistedPendingAfterTableLoad()
            // Duplicates dropped.
            dropPendingOverlappingServer()
            // Pending total.
            val pendingTotal = _pendingItems.value.sumOf { it.lineTotal }
            // Server balance plus unsaved adds.
            _currentTableTotal.value = balance + pendingTotal
            // Ready.
            _tableJournalReady.value = true
            // Unlocks saves and voids.
            tableJournalLoadedSsuuid = ssuuid
            // Traces only when asked.
            if (traceLoadFromServer) {
                // Traces the load.
                TableActionTrace.trace(
                    getApplication<Application>(),
                    "LOAD_TABLE_FROM_SERVER",
                    "ssuuid=$ssuuid qty=$serverItemQty balance=${"%.2f".format(balance)} lines=${items.size}"
                )
            }
            // Runs last, since it may reprice lines already set.
            applyStoredSaleMemberFromServer(data)
        }
        // Venue for the summary.
        val venueId = tillConfigStore.venueId?.trim().orEmpty()
        // Summary reconciled when asked.
        if (reconcileSummary && venueId.isNotEmpty()) {
            // Name from the current table, or from the cache.
            val tableName = if (isCurrentTable) {
                _currentTable.value?.second ?: ""
            } else {
                tableRepo.getCachedOpenTables(venueId).firstOrNull { it.ssuuid == ssuuid }?.name
            }
            // A missing name becomes "Table".
            reconcileTableSummaryInBackground(
                ssuuid,
                tableName?.takeIf { it.isNotBlank() } ?: "Table",
                balance,
                serverItemQty
            )
        }
        // Ok, with cached and server quantities.
        return TableJournalLoadResult(true, cachedItemQty, serverItemQty)
    }

    suspend fun loadTableItemsIntoBasket(ssuuid: String): TableJournalLoadResult = withContext(Dispatchers.IO) {
        // Traces the load and reconciles the summary.
        refreshOpenTabFromServer(ssuuid, reconcileSummary = true, traceLoadFromServer = true)
    }

    private fun consolidateHoistedPendingAfterTableLoad() {
        // Nothing hoisted.
        if (!pendingHoistedFromBasket) {
            return
        }
        // Drops duplicates.
        dropPendingOverlappingServer()
        // Runs once per hoist.
        pendingHoistedFromBasket = false
    }

    /**
     * Lines that fail to parse are dropped.
     */
    private fun parseStoredSaleItems(data: JSONObject): List<BasketItem> =
        StoredSaleOpenItems.collectOpenLineObjects(data).mapNotNull { parseLineItem(it) }

    /** Applies [toAdd] onto a copy of [base] and keeps only lines with a positive quantity. */
    private fun mergeTabLinesInto(base: List<BasketItem>, toAdd: List<BasketItem>): List<BasketItem> {
        // Nothing to apply.
        if (toAdd.isEmpty()) {
            // Base returned as is.
            return base
        }
        // Copy, so base is not changed.
        val merged = base.toMutableList()
        // Applies each add or removal in turn.
        for (line in toAdd) {
            // Merges or subtracts the line.
            applyTabAddAdjustment(merged, line)
        }
        // Lines at zero or below are dropped.
        return merged.filter { it.quantity > 0 }
    }

    private fun negateLinesForStoredSaleRemoval(lines: List<BasketItem>): List<BasketItem> =
        lines.mapNotNull { item ->
            val qty = abs(item.quantity)
            // Zero-quantity lines are skipped.
            if (qty == 0) {
                // Skipped.
                null
            } else {
                // Always 1, because qty equals abs(quantity).
                val ratio = qty.toDouble() / abs(item.quantity).coerceAtLeast(1)
                // For example, qty 3 with a 1.50 discount becomes qty -3 with a -1.50 discount.
                item.copy(
                    quantity = -qty,
                    discountAmount = -(Math.rint(item.discountAmount * ratio * 100) / 100.0)
                )
            }
        }

    private fun dropPendingOverlappingServer() {
        // Delegates.
        dropPendingExactDuplicatesOfServer()
    }

    private fun dropPendingExactDuplicatesOfServer() {
        // Current server lines.
        val server = _serverTableItems.value
        // Both lists must have lines.
        if (server.isNotEmpty() && _pendingItems.value.isNotEmpty()) {
            // Pending without server duplicates.
            val remaining = pendingNotAlreadyOnServerJournal(server, _pendingItems.value)
            // Only writes when something was dropped.
            if (remaining.size != _pendingItems.value.size) {
                // Pending replaced.
                _pendingItems.value = remaining
                // Tab percentage reapplied.
                reapplyMemberDiscountAfterBasketChange()
            }
        }
    }

    /**
     * Key, quantity and selections must be equal, and prices within 0.02.
     */
    private fun pendingLineExactlyMatches(line: BasketItem, other: BasketItem): Boolean =
        tabLineMatchKey(line) == tabLineMatchKey(other) &&
            line.quantity == other.quantity &&
            abs(line.unitPrice - other.unitPrice) < 0.02 &&
            line.configuratorSelections == other.configuratorSelections

    /** Pending lines that still need adding to the tab once what the server journal already holds is taken into account. */
    private fun netPendingTabAddLines(serverItems: List<BasketItem>, pending: List<BasketItem>): List<BasketItem> {
        // No pending, no adds.
        if (pending.isEmpty()) {
            // Empty.
            return emptyList()
        }
        // Pending lines the server does not already hold.
        val notOnServer = pendingNotAlreadyOnServerJournal(serverItems, pending)
        // Lines to add.
        val additions = ArrayList<BasketItem>()
        // Server lines plus additions so far, so two pending lines of one item are not both
        // counted as missing.
        val projected = serverItems.toMutableList()
        // Each remaining pending line.
        for (line in notOnServer) {
            // Configured lines are added whole.
            if (line.configuratorSelections.isNotEmpty()) {
                // Added as is.
                additions.add(line)
                // Next line.
                continue
            }
            // Quantity not yet on the projected server.
            val shortfall = pendingLineShortfall(projected, line)
            // Only missing quantity is added.
            if (shortfall > 0) {
                // For example, server Cola x2 with pending Cola x5 adds Cola x3.
                val addition = line.copy(quantity = shortfall)
                // Addition recorded.
                additions.add(addition)
                // Projection updated.
                applyTabAddAdjustment(projected, addition)
            }
        }
        // Merges like lines.
        return mergeTabLinesInto(emptyList(), additions)
    }

    /** Quantity of [line] not yet covered by matching plain lines in [basket]. */
    private fun pendingLineShortfall(basket: List<BasketItem>, line: BasketItem): Int {
        // Configured lines are never covered by plain lines.
        if (line.configuratorSelections.isNotEmpty()) {
            // Whole quantity.
            return line.quantity
        }
        // Plain key of the line.
        val key = plainTabLineKey(line)
        // Plain lines with the same key and a price within 0.02 count as already there.
        val alreadyThere = basket.filter { item ->
            item.configuratorSelections.isEmpty() &&
                plainTabLineKey(item) == key &&
                abs(item.unitPrice - line.unitPrice) < 0.02
        }.sumOf { it.quantity }
        // Never negative.
        return (line.quantity - alreadyThere).coerceAtLeast(0)
    }

    private fun subtractMovedLinesFromBasket(basket: MutableList<BasketItem>, moved: List<BasketItem>) {
        // Each moved line.
        for (line in moved) {
            // Removal: its quantity is taken off matching lines.
            applyTabAddAdjustment(basket, line.copy(quantity = -abs(line.quantity)))
        }
    }

    /**
     * After lines are moved off the tab [ssuuid], strip them from its pending unpaid adds;
     * an add left with no lines is deleted.
     */
    private suspend fun pruneTransferredItemsFromPendingSourceTabAdds(ssuuid: String, moved: List<BasketItem>) {
        // Nothing moved.
        if (moved.isEmpty()) return
        // Transaction DAO.
        val txDao = db.transactionDao()
        // Queued rows.
        val pending = txDao.getPendingUpload()
        // Only unpaid, positive tab adds of this stored sale.
        val pendingMatch = pending.filter {
            it.storedSaleId == ssuuid && it.paymentMethod == "none" && it.total > 0.001
        }
        // Each matching row.
        for (tx in pendingMatch) {
            // Unparseable rows are skipped.
            val arr = try { JSONArray(tx.itemsJson) } catch (e: Exception) { continue }
            // Parsed lines.
            val basket = mutableListOf<BasketItem>()
            // Each JSON line.
            for (i in 0 until arr.length()) {
                // Parse failures skipped.
                parseLineItem(arr.optJSONObject(i))?.let { basket.add(it) }
            }
            // No lines, nothing to trim.
            if (basket.isEmpty()) continue
            // Quantity before trimming.
            val originalQty = basket.sumOf { kotlin.math.abs(it.quantity) }

            // Moved lines subtracted.
            subtractMovedLinesFromBasket(basket, moved)
            // Positive lines kept.
            val remaining = basket.filter { it.quantity > 0 }
            // Quantity after trimming.
            val remainingQty = remaining.sumOf { it.quantity }
            // Untouched rows are not rewritten.
            if (remainingQty >= originalQty) continue

            // A row left empty is deleted.
            if (remaining.isEmpty()) {
                // Deleted.
                txDao.deletePendingById(tx.id)
                // Next row.
                continue
            }
            // Totals recomputed from the remaining lines.
            val (net, tax, gross) = TaxInclusive.basketNetTaxGross(remaining)
            // Remaining lines as JSON.
            val remainingJson = JSONArray().apply {
                remaining.forEach { put(basketItemToLineJson(it)) }
            }
            // Rewrites the row with its existing id.
            txDao.insert(
                tx.copy(
                    subtotal = net,
                    taxTotal = tax,
                    total = gross,
                    itemsJson = remainingJson.toString(),
                ),
            )
        }
    }

    /** Full match key for same-tab cancellation (add row vs remove row). */
    private fun tabLineMatchKey(item: BasketItem): String {
        // Selections are joined in order, so the same modifiers in another order give another key.
        val cfg = item.configuratorSelections.joinToString("|", transform = ConfiguratorSelectionKeyFormatter)
        // NUL characters separate the parts.
        return TransactionLineFields.plainLineKey(item) + "\u0000" + item.unitPrice + "\u0000" + cfg
    }

    /**
     * Plain key.
     */
    private fun plainTabLineKey(item: BasketItem): String = TransactionLineFields.plainLineKey(item)

    /**
     * Both must be plain, share a key, and have prices within 0.02.
     */
    private fun plainLinesMatch(a: BasketItem, b: BasketItem): Boolean =
        a.configuratorSelections.isEmpty() && b.configuratorSelections.isEmpty() &&
            plainTabLineKey(a) == plainTabLineKey(b) &&
            kotlin.math.abs(a.unitPrice - b.unitPrice) < 0.02

    private fun findPlainLineIndex(basket: List<BasketItem>, line: BasketItem): Int {
        // Configured lines never match.
        if (line.configuratorSelections.isNotEmpty()) return -1
        // First plain match.
        return basket.indexOfFirst { plainLinesMatch(it, line) }
    }

    private fun applyTabAddAdjustment(basket: MutableList<BasketItem>, line: BasketItem) {
        // Positive quantities add.
        if (line.quantity > 0) {
            // Configured lines are never merged.
            if (line.configuratorSelections.isNotEmpty()) {
                // Appended.
                basket.add(line)
                // Done.
                return
            }
            // Plain match.
            val idx = findPlainLineIndex(basket, line)
            // Existing line found.
            if (idx >= 0) {
                // Line to merge into.
                val item = basket[idx]
                // Quantity and discount add together.
                basket[idx] = item.copy(
                    quantity = item.quantity + line.quantity,
                    discountAmount = item.discountAmount + line.discountAmount,
                )
            } else {
                // No match, so appended.
                basket.add(line)
            }
            // Done.
            return
        }

        // Units to take away.
        var removeQty = -line.quantity
        // Configured removal matches on the full key.
        if (line.configuratorSelections.isNotEmpty()) {
            // Full key.
            val key = tabLineMatchKey(line)
            // Iterator allows in-place removal.
            val it = basket.listIterator()
            // Stops once the quantity is gone.
            while (it.hasNext() && removeQty > 0) {
                // Next line.
                val item = it.next()
                // Non-matching lines are skipped.
                if (tabLineMatchKey(item) != key) continue
                when {
                    // A whole line is consumed.
                    item.quantity <= removeQty -> {
                        // Less left to remove.
                        removeQty -= item.quantity
                        // Line removed.
                        it.remove()
                    }
                    else -> {
                        // For example, Cola x3 with a 0.90 discount minus 1 gives Cola x2 with a
                        // 0.60 discount.
                        val newQty = item.quantity - removeQty
                        // Kept fraction.
                        val ratio = newQty.toDouble() / item.quantity.toDouble()
                        // Rounded to cents.
                        val discount = kotlin.math.round(item.discountAmount * ratio * 100.0) / 100.0
                        // Reduced line.
                        it.set(item.copy(quantity = newQty, discountAmount = discount))
                        // Done.
                        removeQty = 0
                    }
                }
            }
            // Configured removal done.
            return
        }

        // Plain removal.
        val it = basket.listIterator()
        // Stops once the quantity is gone.
        while (it.hasNext() && removeQty > 0) {
            // Next line.
            val item = it.next()
            // Non-matching lines are skipped.
            if (!plainLinesMatch(item, line)) continue
            when {
                // A whole line is consumed.
                item.quantity <= removeQty -> {
                    // Less left to remove.
                    removeQty -= item.quantity
                    // Line removed.
                    it.remove()
                }
                else -> {
                    // Partial reduction.
                    val newQty = item.quantity - removeQty
                    // Kept fraction.
                    val ratio = newQty.toDouble() / item.quantity.toDouble()
                    // Rounded to cents.
                    val discount = kotlin.math.round(item.discountAmount * ratio * 100.0) / 100.0
                    // Reduced line.
                    it.set(item.copy(quantity = newQty, discountAmount = discount))
                    // Done.
                    removeQty = 0
                }
            }
        }
    }

    private fun applyPercentageDiscountToBasketLines(items: List<BasketItem>, percent: Double): List<BasketItem> {
        // Clamped to 0–100.
        val rate = percent.coerceIn(0.0, 100.0) / 100.0
        // Replaces each discount, not adds to it.
        return items.map { item ->
            val lineGross = item.unitPrice * item.quantity
            // For example, 2 x 4.99 at 10% is 0.998, rounded to 1.00.
            val discount = kotlin.math.round(lineGross * rate * 100.0) / 100.0
            // Never more than the line's gross.
            item.copy(discountAmount = discount.coerceAtMost(lineGross))
        }
    }

    /**
     * Reapplies the current tab's percentage discount to the lines of a paid settlement
     * of that stored sale.
     */
    private fun itemsForStoredSaleSettlement(
        items: List<BasketItem>,
        storedSaleId: String?,
        paymentMethod: String?,
        transactionType: String?,
    ): List<BasketItem> {
        // Only paid sales of a stored sale.
        if (transactionType != "sale" || storedSaleId.isNullOrBlank()) return items
        // An unpaid save keeps the lines as they are.
        if (paymentMethod == "none") return items
        // Only the open table's percentage is known.
        if (storedSaleId != _currentTable.value?.first) return items
        // No percentage.
        val percent = tableTabDiscountPercent ?: return items
        // Zero percentage.
        if (percent <= 0.0) return items
        // Applies the percentage.
        return applyPercentageDiscountToBasketLines(items, percent)
    }

    /** Classifies a queued row as sale or return from its lines and [total]. */
    private fun inferSyncTransactionType(
        items: List<BasketItem>,
        explicitType: String,
        total: Double,
        storedSaleId: String? = null,
        paymentMethod: String? = null,
    ): String {
        // An unpaid save to a stored sale is always a sale.
        if (explicitType == "sale" && !storedSaleId.isNullOrBlank() && paymentMethod == "none") return "sale"
        // Explicit non-sale types are kept.
        if (explicitType != "sale") return explicitType
        // A negative line makes the row a return.
        if (items.any { it.quantity < 0 || it.lineTotal < -0.001 }) return "return"
        // Otherwise the sign of the total decides.
        return if (total < -0.001) "return" else "sale"
    }

    private fun parseLineItem(obj: JSONObject?): BasketItem? {
        // Null input.
        if (obj == null) return null
        // Accepts snake_case or camelCase product ids; without one the line is dropped.
        val productId = obj.optString("product_id", "").trim()
            .ifBlank { obj.optString("productId", "").trim() }
            .takeIf { it.isNotBlank() } ?: return null
        // Name falls back to "Item".
        val productName = obj.optString("product_name", "").trim()
            .ifBlank { obj.optString("productName", "").trim() }
            .ifBlank { "Item" }
        // Defaults to 1.
        val quantity = obj.optInt("quantity", 1)
        // Zero quantity is dropped.
        if (quantity == 0) return null
        // Missing prices read as 0.
        val unitPrice = obj.optDouble("unit_price", 0.0)
        // Tax rate.
        val taxRate = obj.optDouble("tax_rate", 0.0)
        // Discount.
        val discountAmount = obj.optDouble("discount_amount", 0.0)
        // Variation label.
        val variationId = TransactionLineFields.variationLabel(obj)
        // Selections.
        val selections = obj.readConfiguratorSelections()
        // Variant id.
        val lineVariantId = TransactionLineFields.variantId(obj)
        // Builds the line.
        return BasketItem(
            productId = productId,
            productName = productName,
            variationDesc = variationId,
            unitPrice = unitPrice,
            taxRate = taxRate,
            quantity = quantity,
            discountAmount = discountAmount,
            configuratorSelections = selections,
            variantId = lineVariantId,
            variationName = obj.optString("variation_name", "").trim().ifEmpty { variationId }.takeIf { it.isNotEmpty() },
            productGroupId = obj.optString("product_group_id", "").trim().takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Uses the current context.
     */
    private suspend fun basketItemToLineJson(item: BasketItem): JSONObject =
        TransactionLinePayload.fromBasketItem(item, repository, locationResolutionContext())

    private fun logConfiguratorLinesPersisted(clientTxnId: String, reference: String?, items: List<BasketItem>) {
        // Configured lines only.
        val configured = items.filter { it.configuratorSelections.isNotEmpty() }
        // None configured.
        if (configured.isEmpty()) return
        // Verbose log.
        ComponentLogger.logVerbose(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "PAYMENT_CONFIGURATORS_PERSISTED clientTxnId=$clientTxnId reference=$reference configuredLineCount=${configured.size}",
        )
    }

    /** Cleaned catalog label of the cached configurator, or null if it or its name is missing. */
    suspend fun getConfiguratorCachedName(configuratorId: String?): String? = withContext(Dispatchers.IO) {
        // Null id gives null.
        db.productConfiguratorDao().getById(configuratorId ?: return@withContext null)?.name?.let { cleanCatalogLabel(it) }
    }

    /** Parsed definition of the cached configurator, or null if it is missing. */
    suspend fun getConfiguratorDefinition(configuratorId: String?): JSONObject? = withContext(Dispatchers.IO) {
        // JSONObject throws on malformed definition text.
        db.productConfiguratorDao().getById(configuratorId ?: return@withContext null)?.let { JSONObject(it.definitionJson) }
    }
    /**
     * Prices the raw product/divider rows for the grid (see [emitEnrichedItems]) and returns the
     * single list it emits.
     */
    internal suspend fun enrichProductsWithGroupDividers(items: List<*>): List<ProductListItemWithPriceAndQty> {
        // Filled by the callback.
        var enriched: List<ProductListItemWithPriceAndQty> = emptyList()
        // Non-ProductListItem elements are dropped; each list passed to the callback replaces the
        // last, so the result is the final one, or empty if none.
        emitEnrichedItems(items.filterIsInstance<ProductListItem>()) { enriched = it }
        // Final list.
        return enriched
    }

    /** With a table open, server lines plus pending lines not yet on the server; else the basket. */
    private fun basketLinesForQty(
        table: Pair<String, String>?,
        basket: List<BasketItem>,
        server: List<BasketItem>,
        pending: List<BasketItem>
    ): List<BasketItem> =
        if (table != null) server + pendingNotAlreadyOnServerJournal(server, pending) else basket

    /**
     * New client per call.
     */
    internal fun hazeSyncClient(config: HazeSyncConfig): HazeSyncApiClient =
        HazeSyncApiClient(config, getApplication<Application>())

    /**
     * Clears the result.
     */
    fun clearSyncResult() { _syncResult.value = null }

    /** True when the sync token store is configured. */
    fun isSyncConfigured(): Boolean = tokenStore.isConfigured()

    /** Sets the transaction description; blank text clears it. */
    fun setTransactionDescription(text: String?) {
        // Blank text clears.
        _transactionDescription.value = text?.trim()?.takeIf { it.isNotBlank() }
    }

    /** Current transaction description, or null if unset. */
    fun currentTransactionDescription(): String? = _transactionDescription.value

    /**
     * Clears.
     */
    private fun clearTransactionDescription() {
        _transactionDescription.value = null
    }

    /** Appends a digit; a lone "0" is replaced unless a decimal point follows, input stops at 12 characters. */
    fun onNumpadDigit(digit: String) {
        // Current text.
        val current = _openAmountDisplay.value
        // For example, "0" then "5" gives "5"; "12.3" then "4" gives "12.34"; at 12 characters
        // further digits are ignored.
        val newValue = if (current == "0" && digit != ".") digit
        else if (current.length >= 12) current
        else current + digit
        // Stored.
        _openAmountDisplay.value = newValue
    }

    fun onNumpadDecimal() {
        // Current text.
        val current = _openAmountDisplay.value
        // Only one decimal point.
        if (!current.contains(".")) {
            // Empty becomes "0.".
            _openAmountDisplay.value = if (current.isEmpty()) "0." else current + "."
        }
    }

    fun onNumpadClear() {
        // Resets.
        _openAmountDisplay.value = "0"
    }

    /** Value in the open amount numpad as Double (0.0 if empty/invalid). */
    fun getOpenAmountAsDouble(): Double = _openAmountDisplay.value.toDoubleOrNull() ?: 0.0

    /** Set open amount to a preset value; whole amounts are shown without decimals. */
    fun setOpenAmountQuick(pounds: Double) {
        // For example, 20.0 shows "20" and 12.5 shows "12.50".
        _openAmountDisplay.value = if (pounds % 1.0 == 0.0) pounds.toInt().toString() else "%.2f".format(pounds)
    }

    fun clearProducts() {
        // Variations removed before products.
        viewModelScope.launch(Dispatchers.IO) {
            // Variations.
            db.sellingVariationDao().deleteAll()
            // Products.
            db.productDao().deleteAll()
        }
    }

    fun clearGroups() {
        // Background delete.
        viewModelScope.launch(Dispatchers.IO) {
            // Groups.
            db.productGroupDao().deleteAll()
        }
    }

    /** Clear all local data: transactions, products, groups, departments, sorting. */
    fun clearAllData() {
        // Background delete of every listed table.
        viewModelScope.launch(Dispatchers.IO) {
            // Transactions.
            db.transactionDao().deleteAll()
            // Variations.
            db.sellingVariationDao().deleteAll()
            // Products.
            db.productDao().deleteAll()
            // Groups.
            db.productGroupDao().deleteAll()
            // Departments.
            db.departmentDao().deleteAll()
            // Department groups.
            db.departmentGroupDao().deleteAll()
            // Sorting.
            db.sortingDao().deleteAll()
            // Sorting groups.
            db.sortingGroupDao().deleteAll()
            // Kitchen prints.
            db.pendingKitchenPrintDao().deleteAll()
        }
        // Resets the stored till config to empty values, with positional arguments that must match
        // updateFromApiResponse's parameter order.
        tillConfigStore.updateFromApiResponse(true, true, null, false, null, null, emptyList(), emptyList(), "landscape", emptyList(), emptyList(), null, false, "", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
        // Payment integration cleared.
        tillConfigStore.clearPaymentIntegration()
        // Override cleared.
        setOrderPriceLevelOverride(null, null)
        // Helper restarted with the cleared config.
        CastlePayServiceHelper.startIfConfigured(getApplication(), tillConfigStore)
    }

    /**
     * Prepares an open amount basket item if an amount has been entered.
     * When a member discount is applied, the line gets that percentage.
     * Does not modify basket. Use addOpenAmountToBasket to add to basket.
     */
    fun createOpenAmountBasketItem(): BasketItem? {
        // Numpad value.
        var rawAmount = getOpenAmountAsDouble()
        // Zero or negative gives null.
        if (rawAmount <= 0.0) return null
        // Negative only for walk-in return mode.
        val qty = if (_currentTable.value == null && _returnModeNextSale.value) -1 else 1
        // Open amount line with no tax.
        val item = BasketItem("open-amount", "Open Amount", "", rawAmount, 0.0, qty)
        // Member percent.
        val pct = memberAppliedDiscountPercent
        // Member percentage applied.
        return if (pct != null) applyPercentageDiscountToBasketLines(listOf(item), pct).first() else item
    }

    /**
     * Saved charge basket line from the numpad (does not use the open-amount product).
     * Always unit qty and no member discount on the line.
     */
    fun createSavedChargeBasketItem(): BasketItem? {
        // Numpad value.
        val amt = getOpenAmountAsDouble()
        // Zero or negative gives null.
        if (amt <= 0.0) return null
        // Quantity 1, tax 0.
        return BasketItem("saved-charge", "Saved Charge", "", amt, 0.0, 1)
    }

    /**
     * Commits the current numpad amount as a Saved Charge line on the open table's pending items.
     * Append only. Requires an open table.
     */
    fun commitNumpadAmountToTablePending(): Boolean {
        // Requires a table.
        if (_currentTable.value == null) return false
        // Null when no amount.
        val line = createSavedChargeBasketItem() ?: return false
        // Appended, never merged.
        _pendingItems.value = _pendingItems.value + line
        // Tab percentage.
        reapplyMemberDiscountAfterBasketChange()
        // Numpad reset.
        _openAmountDisplay.value = "0"
        // Added.
        return true
    }

    /**
     * Add or increase the "Open Amount" item in the basket (or the table's pending items when a table is open).
     * If an item with the same id and price already exists, increases its quantity; otherwise adds a new line.
     * Returns true if basket was updated.
     */
    fun addOpenAmountToBasket(groupName: String, groupId: String? = null): Boolean {
        // Numpad value.
        val rawAmount = getOpenAmountAsDouble()
        // Zero or negative refused.
        if (rawAmount <= 0.0) return false
        // Group-specific id.
        val itemId = if (groupId != null) "open-amount-$groupId" else "open-amount"
        // Negative for walk-in return mode.
        val qty = if (_currentTable.value == null && _returnModeNextSale.value) -1 else 1
        // New line.
        val newItem = BasketItem(itemId, groupName, "", rawAmount, 0.0, qty)
        // Table lines go to pending.
        val (basket, updateBasket) = if (_currentTable.value != null) {
            // Pending list.
            _pendingItems.value to { b: List<BasketItem> -> _pendingItems.value = b }
        } else {
            // Basket list.
            _basketItems.value to { b: List<BasketItem> -> _basketItems.value = b }
        }
        // Exact price match.
        val idx = basket.indexOfFirst { it.productId == itemId && it.unitPrice == rawAmount }
        // Merge.
        val updated = if (idx >= 0) {
            // Existing line.
            val existing = basket[idx]
            // Copy.
            basket.toMutableList().apply {
                // Quantity increased.
                this[idx] = existing.copy(quantity = existing.quantity + qty)
            }
        } else {
            // Appended.
            basket + newItem
        }
        // Stored.
        updateBasket(updated)
        // Table duplicates dropped.
        if (_currentTable.value != null) dropPendingOverlappingServer()
        // Discount reapplied.
        reapplyMemberDiscountAfterBasketChange()
        // Numpad reset.
        _openAmountDisplay.value = "0"
        // Updated.
        return true
    }

    /** Sync products from the sync server (uses sync config), store them in the local database, then upload pending transactions. */
    fun syncProducts() {
        // Blank URL falls back to the default.
        val baseUrl = tokenStore.baseUrl?.trim()?.takeIf { it.isNotBlank() } ?: "https://pos-sync.example"
        // Token.
        val token = tokenStore.getTokenOrDefault(baseUrl)
        // Trimmed till id.
        val tillId = tillIdStore.tillId?.trim().orEmpty()
        // No token.
        if (token.isNullOrBlank()) {
            // Error result.
            _syncResult.value = SyncResultWithUploads(
                HazeSyncService.SyncResult(0, 0, 0, 0, 0, error = "Sync not configured. Set Sync URL and token in Manager → Sync.")
            )
            // Stops.
            return
        }
        // No till id.
        if (tillId.isBlank()) {
            // Error result.
            _syncResult.value = SyncResultWithUploads(
                HazeSyncService.SyncResult(0, 0, 0, 0, 0, error = "Enter Till ID first (Manager → Till ID).")
            )
            // Stops.
            return
        }
        // Background.
        viewModelScope.launch(Dispatchers.IO) {
            // Any exception becomes an error result.
            try {
                // Today's logs cleared.
                ComponentLogger.deleteTodayLog(getApplication(), ComponentLogger.Component.ProductSync)
                // Config log too.
                ComponentLogger.deleteTodayLog(getApplication(), ComponentLogger.Component.ConfigSync)
                // Config.
                val config = HazeSyncConfig(baseUrl, token, tillId)
                // Client.
                val client = hazeSyncClient(config)
                // Service.
                val syncService = HazeSyncService(client, db, getApplication())
                // Product sync.
                val result = syncService.syncProducts()
                // Key maps reloaded.
                reloadKeyMapsFromStore()
                // Uploads pending rows.
                val uploadedCount = uploadPendingTransactions()
                // Result with upload count.
                _syncResult.value = SyncResultWithUploads(result, uploadedCount)
            } catch (e: Exception) {
                // Logged.
                Log.e("ProductListViewModel", "syncProducts failed", e)
                // Message.
                val msg = e.message ?: "Sync failed"
                // Error result.
                val failedResult = HazeSyncService.SyncResult(
                    0, 0, 0, 0, 0,
                    error = if (msg.contains("SQLite", ignoreCase = true) || msg.contains("migration", ignoreCase = true) || msg.contains("no such table", ignoreCase = true)) {
                        "$msg Try Manager → Clear all data, then sync again."
                    } else {
                        // Other messages are used as they are.
                        msg
                    }
                )
                // Stored.
                _syncResult.value = SyncResultWithUploads(failedResult)
            }
        }
    }

    /** Whether the till uses its assigned printer, as set in the till config. */
    fun shouldUseAssignedPrinter(): Boolean = tillConfigStore.shouldUseAssignedPrinter()

    /**
     * Empty when none.
     */
    fun getAssignedPrinterAddress(): String = tillConfigStore.assignedPrinterAddress.orEmpty()

    /**
     * Port.
     */
    fun getAssignedPrinterPort(): Int = tillConfigStore.assignedPrinterPort

    fun syncTillConfig(callback: (Boolean, String) -> Unit) {
        // Till id.
        val tillId = tillIdStore.tillId
        // Default URL.
        val baseUrl = tokenStore.baseUrl ?: "https://pos.example"
        // Token.
        val token = tokenStore.getTokenOrDefault(baseUrl)
        // No till id.
        if (tillId.isNullOrBlank()) {
            // Error.
            callback(false, "No till ID configured")
            // Stops.
            return
        }
        // No token.
        if (token.isNullOrBlank()) {
            // Error.
            callback(false, "Sync not configured")
            // Stops.
            return
        }
        // Background; the callback runs on the IO thread.
        viewModelScope.launch(Dispatchers.IO) {
            // Errors go to the callback.
            try {
                // Application context.
                val app = getApplication<Application>()
                // Log reset.
                ComponentLogger.deleteTodayLog(app, ComponentLogger.Component.ConfigSync)
                // Logs the fetch.
                ComponentLogger.log(app, ComponentLogger.Component.ConfigSync, "syncTillConfig: fetching tillId=$tillId")
                // Config API.
                val tillConfigApi = TillConfigApi(baseUrl, token, app)
                // Fetch.
                val config = tillConfigApi.fetchConfig(tillId)
                // Logs the fetched config.
                ComponentLogger.log(
                    app,
                    ComponentLogger.Component.ConfigSync,
                    "syncTillConfig: success venue=${config.venueId} tillName=${config.tillName} printerRouting=${config.printerRouting.size}; ${TillConfigApi.configSyncSummaryForLog(config)}",
                )
                // Applied before anything reads it.
                tillConfigStore.applyTillConfigFromFetch(app, config)
                // Inner printer.
                if (tillConfigStore.shouldUseSunmiInnerPrinter()) {
                    // Binds.
                    SunmiInnerPrinter.bind(app)
                }
                // Key maps.
                reloadKeyMapsFromStore()
                // Payment helper.
                CastlePayServiceHelper.startIfConfigured(app, tillConfigStore)
                // Tunnel.
                TillLocalTunnelSync.applyFromTillConfig(app, config)
                // Restore Elina config if present
                config.elinaBaseUrl?.let { elinaConfigStore.setBaseUrl(it) }
                // Only non-null values.
                config.elinaUsername?.let { elinaConfigStore.setUsername(it) }
                // Only non-null values.
                config.elinaPassword?.let { elinaConfigStore.setPassword(it) }

                // Venue.
                val venueId = config.venueId
                // No venue.
                if (venueId.isNullOrBlank()) {
                    // Clears the printer.
                    tillConfigStore.setAssignedPrinterConnection(null)
                } else {
                    // Printers cached.
                    TillConfigPrinterSync.cachePrintersAndAssignedConnection(
                        app,
                        config,
                        baseUrl,
                        token,
                        tillId,
                        tillConfigStore,
                        "syncTillConfig",
                        clearAssignedOnFailure = true,
                    )
                }
                // Plan refresh errors ignored.
                runCatching { refreshMembershipPlans() }
                // Epoch bumped.
                _tillConfigEpoch.value = System.currentTimeMillis()
                // Summary.
                val display = TillConfigApi.configSyncSummaryForDisplay(config)
                // Message.
                val summary = if (display != null) "Till config synced — $display" else "Till config synced"
                // Success.
                callback(true, summary)
            } catch (e: Exception) {
                // Logged.
                ComponentLogger.log(getApplication<Application>(), ComponentLogger.Component.ConfigSync, "syncTillConfig failed", e)
                // Failure.
                callback(false, e.message ?: "Till config sync failed")
            }
        }
    }

    fun syncGroups(callback: (Boolean, String) -> Unit) {
        // Default URL.
        val baseUrl = tokenStore.baseUrl ?: "https://pos.example"
        // Token.
        val token = tokenStore.getTokenOrDefault(baseUrl)
        // Till id.
        val tillId = tillIdStore.tillId
        // Prerequisites checked in order.
        when {
            // No token.
            token.isNullOrBlank() -> callback(false, "Sync not configured")
            // No till id.
            tillId.isNullOrBlank() -> callback(false, "No till ID – enter Till ID first")
            else -> viewModelScope.launch(Dispatchers.IO) {
                // Runs the group sync.
                SyncGroupsTask(baseUrl, token, tillId, this@ProductListViewModel, callback).run()
            }
        }
    }

    fun setSyncCredentials(baseUrl: String, token: String) {
        // Blank URL becomes the default.
        tokenStore.baseUrl = baseUrl.ifBlank { "https://pos.example" }
        // Token stored.
        tokenStore.token = token
    }

    fun startTunnelServerIfNeeded() {
        // No-op: the inner printer is bound on demand.
    }

    /** Called when user saves the Sunmi inner printer mode in settings — apply immediately. */
    fun applySunmiInnerPrinter() {
        // Application.
        val app = getApplication<Application>()
        // Bound only if configured.
        if (tillConfigStore.shouldUseSunmiInnerPrinter()) {
            // Binds.
            SunmiInnerPrinter.bind(app)
        }
    }

    override fun onCleared() {
        // Base cleanup.
        super.onCleared()
        // Unbinds.
        SunmiInnerPrinter.unbind(getApplication())
    }

    fun setSelectedMasterGroup(masterId: String?) {
        // Master selected.
        _selectedMasterGroupId.value = masterId
        // Lower levels reset.
        _selectedParentGroupId.value = null
        // Leaf reset.
        _selectedLeafGroupId.value = null
    }

    fun setSelectedParentGroup(parentId: String?) {
        // Parent selected.
        _selectedParentGroupId.value = parentId
        // Leaf reset.
        _selectedLeafGroupId.value = null
    }

    fun setSelectedLeafGroup(leafId: String?) {
        // Leaf only.
        _selectedLeafGroupId.value = leafId
    }

    fun resetToRoot() {
        // All reset.
        _selectedMasterGroupId.value = null
        // Parent reset.
        _selectedParentGroupId.value = null
        // Leaf reset.
        _selectedLeafGroupId.value = null
    }

    fun loadPastTransactionAsReturnIntoBasket(itemsJson: String): String? {
        // Not while a table is open.
        if (_currentTable.value != null) {
            // Error text.
            return "Finish or clear the current table before loading a return."
        }
        // Null on parse failure.
        val lines = parseItemsJsonAsReturnLines(itemsJson)
            ?: return "Could not read transaction lines."
        // Empty.
        if (lines.isEmpty()) {
            // Error text.
            return "This transaction has no line items."
        }
        // Replaces the basket.
        _basketItems.value = lines
        // Logs the load.
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "RETURN_LOAD lines=${lines.size} total=${lines.sumOf { it.lineTotal }}",
        )
        // Null means success.
        return null
    }

    private fun parseItemsJsonAsReturnLines(itemsJson: String): List<BasketItem>? {
        // Any JSON error returns null.
        return try {
            // Parsed.
            val arr = JSONArray(itemsJson)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Product id required.
                val productId = o.optString("product_id", "").trim().takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                // Name fallback.
                val productName = o.optString("product_name", "Item").ifBlank { "Item" }
                // Variation label.
                val variationName = TransactionLineFields.variationLabel(o)
                // Quantity.
                val baseQty = o.optInt("quantity", 1)
                // Zero dropped.
                if (baseQty == 0) return@mapNotNull null
                // Always negative, so a return line.
                val returnQty = -kotlin.math.abs(baseQty)
                // Line.
                BasketItem(
                    productId = productId,
                    productName = productName,
                    variationDesc = variationName,
                    unitPrice = o.optDouble("unit_price", 0.0),
                    taxRate = o.optDouble("tax_rate", 0.0),
                    quantity = returnQty,
                    discountAmount = o.optDouble("discount_amount", 0.0),
                    configuratorSelections = o.readConfiguratorSelections(),
                    variantId = TransactionLineFields.variantId(o),
                    variationName = o.optString("variation_name", "").trim()
                        .takeIf { it.isNotEmpty() }
                        ?: variationName.takeIf { it.isNotEmpty() },
                    productGroupId = o.optString("product_group_id", "").trim().takeIf { it.isNotEmpty() },
                )
            }
        } catch (_: Exception) {
            // Parse failure.
            null
        }
    }

    /** Quick-add: finds the default variation and creates a basket item (no forced selection). */
    fun addToBasket(product: Product) {
        // Main-scope coroutine.
        viewModelScope.launch {
            // No default variation means no add.
            val variation = repository.getDefaultVariation(product.id, locationResolutionContext()) ?: return@launch
            // Adds it.
            addToBasketWithVariation(product, variation)
        }
    }

    /**
     * Context-based.
     */
    suspend fun getVariationsForProduct(productId: String): List<SellingVariation> =
        repository.getVariationsForProduct(productId, locationResolutionContext())

    /**
     * Plain lookup.
     */
    suspend fun getProductById(productId: String): Product? = repository.getProductById(productId)

    /**
     * Context-based.
     */
    suspend fun isProductHiddenAtLocation(productId: String): Boolean =
        repository.isProductHiddenAtLocation(productId, locationResolutionContext())

    /**
     * True when the active basket (table pending list or walk-in basket) has a line
     * that a configurator modifier can attach to.
     */
    fun hasConfiguratorModifierParent(): Boolean =
        !(if (_currentTable.value != null) _pendingItems.value else _basketItems.value).isEmpty()

    /**
     * Builds a fallback base selling variation from the product's standard unit and base price.
     */

    fun syntheticBaseVariation(product: Product): SellingVariation {
        // Name fallback.
        val safeBaseName = product.standardUnitName?.takeIf { it.isNotBlank() } ?: "Standard"
        // Quantity fallback of 1.
        val safeUnitQty = product.standardUnitQty
            ?.takeIf { it > 0.0 }
            ?: 1.0
        // "ml" only when both unit name and a positive unit quantity exist; otherwise "unit".
        val safeUnitText = if ((product.standardUnitQty ?: 0.0) > 0.0 && !product.standardUnitName.isNullOrBlank()) {
            "ml"
        } else {
            "unit"
        }
        // Price fallback of 0.
        val safePrice = product.basePrice
            ?.takeIf { it >= 0.0 && it.isFinite() }
            ?: 0.0
        // Synthetic id derived from the product id.
        return SellingVariation(
            id = "${product.id}-fallback-base",
            productId = product.id,
            description = safeBaseName,
            qty = safeUnitQty,
            unitType = safeUnitText,
            taxRate = 0.0,
            costPrice = 0.0,
            price = safePrice,
        )
    }

    /**
     * Default quantity read at call time.
     */
    fun addToBasketWithVariation(product: Product, variation: SellingVariation, quantity: Int = _pendingAddQuantity.value) {
        // Any throwable is logged instead of reaching the UI.
        try {
            // Fresh product.
            val freshProduct = freshProductForSale(product)
            // Modifiers attach to the last line.
            if (freshProduct.isConfiguratorModifier) {
                // Attach.
                attachConfiguratorModifierToLastLine(freshProduct, variation, quantity)
                // Done.
                return
            }
            // Do not attempt to sell products that are excluded by current level pricing.
            if (isProductUnavailableAtCurrentPriceLevel(freshProduct)) {
                // Toast.
                toastUnavailableAtCurrentPriceLevel()
                // Stops.
                return
            }
            // Clamped to 1–999.
            val qty = quantity.coerceIn(1, 999)
            // Negative for walk-in return mode.
            val effectiveQty = if (_currentTable.value == null && _returnModeNextSale.value) -qty else qty
            // Table: add to pending. Walk-in: add to direct sale basket.
            val (items, setItems) = if (_currentTable.value != null) {
                // Pending list.
                _pendingItems.value to { newList: List<BasketItem> -> _pendingItems.value = newList }
            } else {
                // Basket list.
                _basketItems.value to { newList: List<BasketItem> -> _basketItems.value = newList }
            }
            // Plain line with the same product, description and price.
            val existingIndex = items.indexOfFirst {
                it.productId == freshProduct.id && it.variationDesc == variation.description && kotlin.math.abs(it.unitPrice - variation.price) < 0.0001 && it.configuratorSelections.isEmpty()
            }
            // Merge.
            val newItems = if (existingIndex >= 0) {
                // Existing line.
                val item = items[existingIndex]
                // Copy.
                items.toMutableList().apply {
                    set(
                        existingIndex,
                        item.copy(quantity = item.quantity + effectiveQty),
                    )
                }
            } else {
                // New line.
                val newItem = newBasketLine(freshProduct, variation, effectiveQty)
                // Appended.
                items + newItem
            }
            // Stored.
            setItems(newItems)
            // An add cancels any abandon snapshot.
            if (_currentTable.value == null) resetWalkInBasketAbandonSnapshot() else resetPendingTabAbandonSnapshot()
            // Table only.
            if (_currentTable.value != null) {
                // Drops duplicates.
                dropPendingOverlappingServer()
                // Traces the add.
                TableActionTrace.trace(getApplication(), "ADD_TO_BASKET", "${freshProduct.name} x$effectiveQty (pending ${_pendingItems.value.size} lines)")
            }
            // Discount.
            reapplyMemberDiscountAfterBasketChange()
            // Snapshot.
            val basketSnapshot = if (_currentTable.value != null) _pendingItems.value else newItems
            // Finds the line for the log.
            val finalItem = basketSnapshot.find { it.productId == freshProduct.id && it.variationDesc == variation.description && it.configuratorSelections.isEmpty() }
            // Context label.
            val ctx = if (_currentTable.value != null) "table" else "sale"
            // Found.
            if (finalItem != null) {
                // Logs the add.
                ComponentLogger.log(
                    getApplication(),
                    ComponentLogger.Component.TransactionLog,
                    "ITEM_ADD $ctx product=${freshProduct.name} variation=${variation.description} qty=${finalItem.quantity} unitPrice=${variation.price} lineTotal=${finalItem.lineTotal}",
                )
            } else {
                // Logs the missing line.
                ComponentLogger.log(
                    getApplication(),
                    ComponentLogger.Component.TransactionLog,
                    "ITEM_ADD $ctx product=${freshProduct.name} variation=${variation.description} qty=${effectiveQty} (line not found after add — basket size=${basketSnapshot.size})",
                )
            }
            // Quantity reset.
            setPendingAddQuantity(1)
        } catch (e: Throwable) {
            // Logged.
            Log.e("ProductListViewModel", "addToBasketWithVariation failed productId=${product.id} variation=${variation.id}", e)
            // Logged.
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.TransactionLog,
                "ITEM_ADD_FAILED productId=${product.id} variationId=${variation.id} error=${e.message}",
                e,
            )
        }
    }

    /** Add item with configurator. Table: to pending; walk-in: to basket. */
    fun addToBasketWithConfigurator(
        product: Product,
        variation: SellingVariation,
        selections: List<ConfiguratorSelection>,
        unitPriceWithExtras: Double,
        quantity: Int = _pendingAddQuantity.value,
    ) {
        // Fresh product.
        val freshProduct = freshProductForSale(product)
        // Modifier path.
        if (freshProduct.isConfiguratorModifier) {
            // Attach.
            attachConfiguratorModifierToLastLine(freshProduct, variation, quantity)
            // Done.
            return
        }
        // Unavailable.
        if (isProductUnavailableAtCurrentPriceLevel(freshProduct)) {
            // Toast.
            toastUnavailableAtCurrentPriceLevel()
            // Stops.
            return
        }
        // Clamped to 1–999.
        val qty = quantity.coerceIn(1, 999)
        // Return sign.
        val effectiveQty = if (_currentTable.value == null && _returnModeNextSale.value) -qty else qty
        val (items, setItems) = if (_currentTable.value != null) {
            // Pending list.
            _pendingItems.value to { newList: List<BasketItem> -> _pendingItems.value = newList }
        } else {
            // Basket list.
            _basketItems.value to { newList: List<BasketItem> -> _basketItems.value = newList }
        }
        // Configured lines are always appended, never merged.
        val newItem = newBasketLine(
            product = freshProduct,
            v = variation,
            qty = effectiveQty,
            unitPrice = unitPriceWithExtras,
            configuratorSelections = selections,
        )
        // Stored.
        setItems(items + newItem)
        // Snapshot reset.
        if (_currentTable.value == null) resetWalkInBasketAbandonSnapshot() else resetPendingTabAbandonSnapshot()
        // Discount.
        reapplyMemberDiscountAfterBasketChange()
        // Context label.
        val ctx = if (_currentTable.value != null) "table" else "sale"
        // Verbose log.
        ComponentLogger.logVerbose(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "CONFIGURATOR_SELECTED ctx=$ctx baseProductId=${product.id} productConfiguratorId=${product.productConfiguratorId?.trim()?.ifBlank { null } ?: "(none)"} variation=${variation.description} qty=$effectiveQty lineTotal=${newItem.lineTotal}",
        )
        // Logs the add.
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "ITEM_ADD $ctx product=${product.name} variation=${variation.description} cfg=${selections.size} qty=$effectiveQty unitPrice=$unitPriceWithExtras lineTotal=${newItem.lineTotal}",
        )
        // Quantity reset.
        setPendingAddQuantity(1)
    }

    /**
     * Attach modifier selections to the last basket line (configured product).
     * The modifier is a flat price add-on per unit.
     */
    fun attachConfiguratorModifierToLastLine(
        product: Product,
        variation: SellingVariation,
        quantity: Int = _pendingAddQuantity.value,
    ): ModifierAttachResult {
        // Fresh product.
        val freshProduct = freshProductForSale(product)
        // Not a modifier.
        if (!freshProduct.isConfiguratorModifier) return ModifierAttachResult.NeedsParent
        // Unavailable.
        if (isProductUnavailableAtCurrentPriceLevel(freshProduct)) {
            // Toast.
            toastUnavailableAtCurrentPriceLevel()
            // Reported.
            return ModifierAttachResult.UnavailableAtPriceLevel
        }
        // Clamped to 1–999.
        val qty = quantity.coerceIn(1, 999)
        // Active list.
        val (items, setItems) = if (_currentTable.value != null) {
            // Pending list.
            _pendingItems.value to { newList: List<BasketItem> -> _pendingItems.value = newList }
        } else {
            // Basket list.
            _basketItems.value to { newList: List<BasketItem> -> _basketItems.value = newList }
        }
        // No parent line.
        if (items.isEmpty()) return ModifierAttachResult.NeedsParent

        // Always the last line.
        val lastIdx = items.lastIndex
        // Parent line.
        val base = items[lastIdx]
        // Modifier id.
        val modifierId = freshProduct.id
        // Modifier name.
        val modifierName = freshProduct.name

        // One selection per unit.
        val modifierSelections = (1..qty).map {
            // Selection.
            ConfiguratorSelection(
                productId = modifierId,
                productName = modifierName,
                customDescription = null,
                price = variation.price,
                stepName = "",
            )
        }
        // For example, a 1.50 modifier at quantity 2 adds 3.00.
        val modifierDelta = modifierSelections.sumOf { it.price }
        // A 10.00 parent becomes 13.00 per unit.
        val updated = base.copy(
            unitPrice = base.unitPrice + modifierDelta,
            configuratorSelections = base.configuratorSelections + modifierSelections,
        )
        // Stored.
        setItems(items.toMutableList().apply { set(lastIdx, updated) })
        // Walk-in resets its snapshot.
        if (_currentTable.value == null) resetWalkInBasketAbandonSnapshot() else {
            // Table snapshot reset.
            resetPendingTabAbandonSnapshot()
            // Duplicates dropped.
            dropPendingOverlappingServer()
            // Traces the attach.
            TableActionTrace.trace(
                getApplication(),
                "ADD_CONFIGURATOR_MODIFIER",
                "${freshProduct.name} x$qty onto ${base.productName}",
            )
        }
        // Discount.
        reapplyMemberDiscountAfterBasketChange()
        // Context label.
        val ctx = if (_currentTable.value != null) "table" else "sale"
        // Logs the attach.
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "MODIFIER_ATTACH $ctx modifier=${freshProduct.name} price=${variation.price} qty=$qty parent=${base.productName} unitPrice=${updated.unitPrice} lineTotal=${updated.lineTotal}",
        )
        // Quantity reset.
        setPendingAddQuantity(1)
        // Success.
        return ModifierAttachResult.Success
    }

    fun removeConfiguratorSelectionAt(displayIndex: Int, selectionIndex: Int): Boolean {
        // Walk-in list.
        val (basket, updater) = if (_currentTable.value == null) {
            // Copy.
            val list = _basketItems.value.toMutableList()
            // Bounds check.
            if (displayIndex < 0 || displayIndex >= list.size) return false
            // Line and updater.
            list[displayIndex] to { updated: BasketItem ->
                list[displayIndex] = updated
                // Stored.
                _basketItems.value = list
            }
        } else {
            // Server lines cannot be edited.
            val serverList = _serverTableItems.value
            // Server index refused.
            if (displayIndex < serverList.size) return false
            // Pending offset.
            val pendingIndex = displayIndex - serverList.size
            // Copy.
            val list = _pendingItems.value.toMutableList()
            // Bounds check.
            if (pendingIndex < 0 || pendingIndex >= list.size) return false
            // Line and updater.
            list[pendingIndex] to { updated: BasketItem ->
                list[pendingIndex] = updated
                // Stored.
                _pendingItems.value = list
            }
        }
        // Selection index check.
        if (selectionIndex < 0 || selectionIndex >= basket.configuratorSelections.size) return false
        // Removed selection.
        val removed = basket.configuratorSelections[selectionIndex]
        // Copy.
        val remaining = basket.configuratorSelections.toMutableList()
        // Removed.
        remaining.removeAt(selectionIndex)
        // Unit price lowered, floored at 0.
        val updated = basket.copy(
            unitPrice = (basket.unitPrice - removed.price).coerceAtLeast(0.0),
            configuratorSelections = remaining
        )
        // Applied.
        updater(updated)
        // Discount.
        reapplyMemberDiscountAfterBasketChange()
        // Logs the removal.
        ComponentLogger.log(getApplication(), ComponentLogger.Component.TransactionLog,
            "MODIFIER_REMOVE product=${basket.productName} selection=${removed.displayLabel()} unitPrice=${updated.unitPrice}")
        // Done.
        return true
    }

    fun removeFromBasket(productId: String, quantity: Int = 1) {
        // Active list.
        val (list, updateBasket) = if (_currentTable.value != null) {
            // Pending list.
            _pendingItems.value to { newList: List<BasketItem> -> _pendingItems.value = newList }
        } else {
            // Basket list.
            _basketItems.value to { newList: List<BasketItem> -> _basketItems.value = newList }
        }
        // The last plain line of the product is preferred; otherwise its last line.
        val index = list.indexOfLast { it.productId == productId && it.configuratorSelections.isEmpty() }
            .takeIf { it >= 0 } ?: list.indexOfLast { it.productId == productId }
        // Not found.
        if (index < 0) return
        // Line.
        val line = list[index]
        // New quantity.
        val newQty = line.quantity - quantity
        // At zero or below, every line of that product is removed, not just this one.
        val newList = if (newQty <= 0) list.filter { it.productId != productId }
        else list.toMutableList().apply {
            // Reduced.
            this[index] = line.copy(quantity = newQty)
        }
        // Snapshot taken before the change.
        if (_currentTable.value == null) {
            // Walk-in snapshot.
            noteWalkInBasketRemovalStarting(list)
        } else {
            // Tab snapshot.
            notePendingTabRemovalStarting(list)
        }
        // Stored.
        updateBasket(newList)
        // Walk-in.
        if (_currentTable.value == null) {
            // Empty saves an audit.
            if (newList.isEmpty()) onWalkInBasketBecameEmpty()
        } else {
            // Empty saves an audit.
            if (newList.isEmpty()) onPendingTabBecameEmpty()
            // Duplicates dropped.
            dropPendingOverlappingServer()
        }
        // Discount.
        reapplyMemberDiscountAfterBasketChange()
        // Context label.
        val ctx = if (_currentTable.value != null) "table" else "sale"
        // Logs the removal.
        ComponentLogger.log(getApplication(), ComponentLogger.Component.TransactionLog,
            "ITEM_REMOVE $ctx product=${line.productName} qty=$quantity remaining=${if (newQty <= 0) 0 else newQty}")
    }

    /** True when [displayIndex] refers to a server journal row. */
    fun isServerJournalLineAt(displayIndex: Int): Boolean {
        // Walk-in has no server lines.
        if (_currentTable.value == null) return false
        // Size.
        val serverSize = _serverTableItems.value.size
        // Range check.
        return displayIndex in 0 until serverSize
    }

    /** Queues a void of (part of) a server journal line; it is sent with the next tab save. */
    fun voidServerTableLineAt(displayIndex: Int, quantityToRemove: Int): Boolean {
        // Needs a table.
        val currentTable = _currentTable.value ?: return false
        // Journal ready.
        if (!_tableJournalReady.value) return false
        // Ssuuid.
        val ssuuid = currentTable.first
        // Loaded journal.
        if (tableJournalLoadedSsuuid != ssuuid) return false
        // Server lines.
        val serverList = _serverTableItems.value
        // Bounds check.
        if (displayIndex < 0 || displayIndex >= serverList.size) return false
        // Line.
        var line = serverList[displayIndex]
        // Absolute quantity.
        val abs = Math.abs(line.quantity)
        // Zero refused.
        if (abs == 0) return false
        // Clamped.
        val toVoid = quantityToRemove.coerceIn(1, abs)
        // Partial void.
        if (toVoid < abs) {
            // Split to the voided quantity.
            line = line.withSplitQuantity(toVoid)
        }
        // Void quantity.
        val voidQty = Math.abs(line.quantity)
        // Queued for the next save.
        _pendingTabVoids.value = _pendingTabVoids.value + line
        // Removed locally at once.
        _serverTableItems.value = mergeTabLinesInto(_serverTableItems.value, listOf(line.copy(quantity = -voidQty)))
        // Total.
        syncCurrentTableTotalFromJournal()
        // Duplicates dropped.
        dropPendingOverlappingServer()
        // Formatted total.
        val total = "%.2f".format(line.lineTotal)
        // Traces the queued void.
        TableActionTrace.trace(getApplication(), "TABLE_VOID_QUEUED",
            "ssuuid=$ssuuid product=${line.productName} qty=$voidQty total=$total (pending save)")
        // Logs the queued void.
        ComponentLogger.log(getApplication(), ComponentLogger.Component.TransactionLog,
            "TABLE_VOID_QUEUED ssuuid=$ssuuid qty=$voidQty total=${line.lineTotal}")
        // Queued.
        return true
    }

    /** Removes the line at [displayIndex], or only [quantityToRemove] of it when given. */
    fun removeBasketItemAt(displayIndex: Int, quantityToRemove: Int? = null): Boolean {
        // Walk-in.
        if (_currentTable.value == null) {
            // Copy.
            val list = _basketItems.value.toMutableList()
            // Bounds check.
            if (displayIndex < 0 || displayIndex >= list.size) return false
            // Snapshot.
            noteWalkInBasketRemovalStarting(list)
            // Line.
            val line = list[displayIndex]
            // Reduced.
            val reduced = reduceBasketLine(line, quantityToRemove)
            // Whole line.
            if (reduced == null) {
                // Removed.
                list.removeAt(displayIndex)
            } else {
                // Reduced line.
                list[displayIndex] = reduced
            }
            // Stored.
            _basketItems.value = list
            // Audit.
            if (list.isEmpty()) onWalkInBasketBecameEmpty()
            // Discount.
            reapplyMemberDiscountAfterBasketChange()
            // Logged quantity.
            val removedQty = quantityToRemove ?: Math.abs(line.quantity)
            // Logs the removal.
            ComponentLogger.log(getApplication(), ComponentLogger.Component.TransactionLog,
                "ITEM_LINE_REMOVE sale product=${line.productName} qty=$removedQty")
            // Done.
            return true
        }
        // Server lines.
        val serverList = _serverTableItems.value
        // Pending lines.
        val pendingList = _pendingItems.value
        // Server lines are voided through voidServerTableLineAt instead.
        if (displayIndex < serverList.size) return false
        // Offset.
        val pendingIndex = displayIndex - serverList.size
        // Bounds check.
        if (pendingIndex < 0 || pendingIndex >= pendingList.size) return false
        // Snapshot.
        notePendingTabRemovalStarting(pendingList)
        // Line.
        val line = pendingList[pendingIndex]
        // Reduced.
        val reduced = reduceBasketLine(line, quantityToRemove)
        // Copy.
        val list = pendingList.toMutableList()
        // Whole line.
        if (reduced == null) {
            // Removed.
            list.removeAt(pendingIndex)
        } else {
            // Reduced line.
            list[pendingIndex] = reduced
        }
        // Stored.
        _pendingItems.value = list
        // Audit.
        if (list.isEmpty()) onPendingTabBecameEmpty()
        // Discount.
        reapplyMemberDiscountAfterBasketChange()
        // Logged quantity.
        val removedQty = quantityToRemove ?: Math.abs(line.quantity)
        // Logs the removal.
        ComponentLogger.log(getApplication(), ComponentLogger.Component.TransactionLog,
            "ITEM_LINE_REMOVE table product=${line.productName} qty=$removedQty")
        // Done.
        return true
    }

    fun canRemoveBasketItemAt(displayIndex: Int): Boolean {
        // Walk-in.
        if (_currentTable.value == null) {
            // Range.
            return displayIndex >= 0 && displayIndex < _basketItems.value.size
        }
        // Server lines.
        if (displayIndex < _serverTableItems.value.size) {
            // Needs a loaded journal.
            return _tableJournalReady.value && isTableJournalSyncedForSave()
        }
        // Offset.
        val pendingIndex = displayIndex - _serverTableItems.value.size
        // Range.
        return pendingIndex >= 0 && pendingIndex < _pendingItems.value.size
    }

    /** Line left after removing [quantityToRemove] units, or null when the whole line goes. */
    private fun reduceBasketLine(item: BasketItem, quantityToRemove: Int?): BasketItem? {
        // Null means the whole line.
        if (quantityToRemove == null) return null
        // Absolute quantity.
        val abs = Math.abs(item.quantity)
        // Clamped.
        val toRemove = quantityToRemove.coerceIn(1, abs)
        // Keeps the sign for returns.
        val sign = if (item.quantity < 0) -1 else 1
        // For example, -3 minus 1 unit gives -2.
        val newQty = item.quantity - sign * toRemove
        // Zero means the whole line.
        if (newQty == 0) return null
        // Discount shrinks in proportion to the remaining quantity.
        val ratio = Math.abs(newQty).toDouble() / abs
        // Not rounded.
        return item.copy(quantity = newQty, discountAmount = item.discountAmount * ratio)
    }

    fun defaultLineMessageDisplayIndex(): Int? {
        // Table.
        return if (_currentTable.value != null) {
            // Pending.
            val pendings = _pendingItems.value
            // No pending line.
            if (pendings.isEmpty()) null
            else _serverTableItems.value.size + pendings.lastIndex
        } else {
            // Basket size.
            val basketSize = _basketItems.value.size
            // Last line.
            if (basketSize == 0) null else basketSize - 1
        }
    }

    /** Basket or table line at [displayIndex] (null if out of range). */
    fun basketItemAtDisplayIndex(displayIndex: Int): BasketItem? {
        // Table.
        return if (_currentTable.value != null) {
            // Server lines.
            val serverList = _serverTableItems.value
            // Server.
            if (displayIndex < serverList.size) serverList.getOrNull(displayIndex)
            else _pendingItems.value.getOrNull(displayIndex - serverList.size)
        } else {
            // Basket.
            _basketItems.value.getOrNull(displayIndex)
        }
    }

    /** Sets (or clears) an operator line note; stored on [BasketItem.configuratorSelections]. */
    fun setLineMessageAtDisplayIndex(displayIndex: Int, message: String): Boolean {
        // Table.
        val currentTable = _currentTable.value
        // Walk-in.
        if (currentTable == null) {
            // Copy.
            val list = _basketItems.value.toMutableList()
            // Bounds.
            if (displayIndex < 0 || displayIndex >= list.size) return false
            // Line.
            val item = list[displayIndex]
            // Message.
            val updated = item.configuratorSelections.withLineMessage(message)
            // Stored.
            list[displayIndex] = item.copy(configuratorSelections = updated)
            // Stored.
            _basketItems.value = list
        } else {
            // Server lines.
            val serverList = _serverTableItems.value
            // Server lines refused.
            if (displayIndex < serverList.size) return false
            // Offset.
            val pendingIndex = displayIndex - serverList.size
            // Copy.
            val list = _pendingItems.value.toMutableList()
            // Bounds.
            if (pendingIndex < 0 || pendingIndex >= list.size) return false
            // Line.
            val item = list[pendingIndex]
            // Message.
            val updated = item.configuratorSelections.withLineMessage(message)
            // Stored.
            list[pendingIndex] = item.copy(configuratorSelections = updated)
            // Stored.
            _pendingItems.value = list
            // Percentage.
            applyStoredTablePercentToPendingIfNeeded()
        }
        // Trimmed.
        val trimmed = message.trim()
        // Line.
        val line = basketItemAtDisplayIndex(displayIndex) ?: return true
        // Context.
        val ctx = if (currentTable != null) "table" else "sale"
        // Logs the message change.
        ComponentLogger.log(getApplication(), ComponentLogger.Component.TransactionLog,
            "LINE_MESSAGE_SET ctx=$ctx product=${line.productName} displayIndex=$displayIndex " +
                if (trimmed.isEmpty()) "cleared" else "chars=${trimmed.length}")
        // Done.
        return true
    }

    /**
     * @param recordCancellationIfNonEmpty When false, does not save a cancelled-payment audit
     *        for the cleared lines.
     */
    fun clearBasket(recordCancellationIfNonEmpty: Boolean = true) {
        // Pending or basket.
        val toSave = if (_currentTable.value != null) _pendingItems.value else _basketItems.value
        // Non-empty.
        if (toSave.isNotEmpty()) {
            // Context.
            val ctx = if (_currentTable.value != null) "table" else "sale"
            // Total.
            val total = toSave.sumOf { it.lineTotal }
            // Logs the clear.
            ComponentLogger.log(getApplication(), ComponentLogger.Component.TransactionLog,
                "BASKET_CLEAR $ctx items=${toSave.size} total=$total")
            // Audit.
            if (recordCancellationIfNonEmpty) {
                // Snapshot.
                val snapshot = toSave.toList()
                // Saved asynchronously.
                viewModelScope.launch { saveCancelledPaymentAudit(snapshot) }
            }
        }
        // Walk-in snapshot reset.
        resetWalkInBasketAbandonSnapshot()
        // Tab snapshot reset.
        resetPendingTabAbandonSnapshot()
        // Table keeps member and voucher.
        if (_currentTable.value != null) {
            // Pending cleared.
            _pendingItems.value = emptyList()
        } else {
            // Basket cleared.
            _basketItems.value = emptyList()
            // Member dropped.
            clearAttachedMemberWithoutReprice()
            // Voucher dropped.
            clearAppliedVoucherWithoutRestore()
            // Percentage dropped.
            tableTabDiscountPercent = null
        }
        // Description cleared.
        clearTransactionDescription()
    }

    /**
     * Walk-in: if the basket is empty and there are no products, adds one open-amount line;
     * returns false when none could be created.
     * Table: true only when there are items to pay; no open-amount line is added to the table.
     */
    fun ensureOpenAmountInBasketForSale(): Boolean {
        // Table.
        if (_currentTable.value != null) {
            // Items to pay.
            return itemsForPayment.isNotEmpty()
        }
        // Basket has lines.
        if (_basketItems.value.isNotEmpty()) return true
        // Only checks for exactly 0; the count flow stores null, not 0, for an empty catalog.
        if (_productCount.value != 0) return false
        // Open amount.
        val item = createOpenAmountBasketItem() ?: return false
        // Basket.
        _basketItems.value = listOf(item)
        // Added.
        return true
    }

    fun requireItemsForPayment(): List<BasketItem>? {
        // Null when nothing to pay.
        if (!ensureOpenAmountInBasketForSale() && itemsForPayment.isEmpty()) return null
        // Items.
        return itemsForPayment
    }

    fun requireItemsToDiscount(): List<BasketItem>? {
        // Table.
        if (_currentTable.value != null) {
            // Null when empty.
            return itemsToDiscount.ifEmpty { null }
        }
        // Walk-in.
        if (!ensureOpenAmountInBasketForSale()) return null
        // Items.
        return itemsToDiscount
    }

    // Clears the pending items of the current table tab, without touching server items.
    fun clearPendingItems(recordCancellationIfNonEmpty: Boolean = true) {
        // Table only.
        if (_currentTable.value == null) return
        // Pending.
        val lines = _pendingItems.value
        // Non-empty.
        if (lines.isNotEmpty()) {
            // Logs the clear.
            ComponentLogger.log(
                getApplication(), ComponentLogger.Component.TransactionLog,
                "TABLE_CLEAR_PENDING items=${lines.size} total=${lines.sumOf { it.lineTotal }}"
            )
            // Audit.
            if (recordCancellationIfNonEmpty) {
                // Snapshot.
                val snapshot = lines.toList()
                // Saved asynchronously.
                viewModelScope.launch {
                    // Audit saved.
                    saveCancelledPaymentAudit(snapshot)
                }
            }
        }
        // Snapshot reset.
        resetPendingTabAbandonSnapshot()
        // Pending cleared.
        _pendingItems.value = emptyList()
    }

    /**
     * Pending exists.
     */
    fun hasPendingTableItems(): Boolean = _pendingItems.value.isNotEmpty()

    private fun resetWalkInBasketAbandonSnapshot() {
        // Reset.
        walkInBasketAbandonSnapshot = null
    }

    private fun resetPendingTabAbandonSnapshot() {
        // Reset.
        pendingTabAbandonSnapshot = null
    }

    private fun noteWalkInBasketRemovalStarting(before: List<BasketItem>) {
        // Only the first removal is recorded.
        if (before.isNotEmpty() && walkInBasketAbandonSnapshot == null) {
            // Copy.
            walkInBasketAbandonSnapshot = before.toList()
        }
    }

    private fun notePendingTabRemovalStarting(before: List<BasketItem>) {
        // Only the first removal is recorded.
        if (before.isNotEmpty() && pendingTabAbandonSnapshot == null) {
            // Copy.
            pendingTabAbandonSnapshot = before.toList()
        }
    }

    private fun onWalkInBasketBecameEmpty() {
        // Snapshot.
        val snap = walkInBasketAbandonSnapshot
        // Reset.
        resetWalkInBasketAbandonSnapshot()
        // Audit.
        if (!snap.isNullOrEmpty()) {
            // Saved.
            viewModelScope.launch { saveCancelledPaymentAudit(snap) }
        }
    }

    private fun onPendingTabBecameEmpty() {
        // Snapshot.
        val snap = pendingTabAbandonSnapshot
        // Reset.
        resetPendingTabAbandonSnapshot()
        // Audit.
        if (!snap.isNullOrEmpty()) {
            // Saved.
            viewModelScope.launch { saveCancelledPaymentAudit(snap) }
        }
    }

    private fun applyStoredTablePercentToPendingIfNeeded() {
        // Percentage.
        val pct = tableTabDiscountPercent ?: return
        // Table.
        if (_currentTable.value == null) return
        // Rate.
        val rate = pct.coerceIn(0.0, 100.0) / 100.0
        // Pending lines only.
        _pendingItems.value = _pendingItems.value.map { item ->
            val line = item.unitPrice * item.quantity
            // Rounded to cents and capped.
            val disc = (line * rate * 100.0).let { kotlin.math.round(it) / 100.0 }.coerceAtMost(line)
            // Replaced.
            item.copy(discountAmount = disc)
        }
    }

    /**
     * Returns true when discount was applied.
     * @param isPercentage  true  → discountValue is 0–100, proportional across all lines
     *                     false → discountValue is an absolute amount spread proportionally
     */
    fun applyDiscountToBasket(discountValue: Double, isPercentage: Boolean): Boolean {
        // Table.
        val areaPair = _currentTable.value
        // Context.
        val tableCtx = areaPair != null
        // Server count.
        val serverN = if (tableCtx) _serverTableItems.value.size else 0
        // Combined list.
        val source = if (tableCtx) (_serverTableItems.value + _pendingItems.value) else _basketItems.value
        // Empty or non-positive.
        if (source.isEmpty() || discountValue <= 0.0) return false

        // Gross per line.
        val linePrices = source.map { it.unitPrice * it.quantity }
        // Total.
        val totalPrice = linePrices.sum()
        // Non-positive.
        if (totalPrice <= 0.0) return false

        // Percentage.
        val newItems: List<BasketItem> = if (isPercentage) {
            // Rate.
            val rate = discountValue.coerceIn(0.0, 100.0) / 100.0
            // Per line.
            source.mapIndexed { idx, item ->
                val line = linePrices[idx]
                // Rounded.
                val disc = (line * rate * 100.0).let { kotlin.math.round(it) / 100.0 }.coerceAtMost(line)
                // Replaced.
                item.copy(discountAmount = disc)
            }
        } else {
            // Fixed amount capped.
            val targetDiscount = discountValue.coerceAtMost(totalPrice)
            // For example, 5.00 over lines of 3.00 and 7.00 gives 1.50 and 3.50.
            val shares = source.mapIndexed { idx, _ ->
                (Math.floor((linePrices[idx] / totalPrice) * targetDiscount * 100.0) / 100.0)
            }
            // Remainder in cents.
            var remainder = ((targetDiscount - shares.sum()) * 100.0).let { kotlin.math.round(it) / 100.0 }.coerceAtLeast(0.0)
            // Per line.
            source.mapIndexed { idx, item ->
                val line = linePrices[idx]
                // Share.
                var disc = shares[idx]
                // Remainder goes to the first line large enough.
                if (remainder > 0.0 && line >= remainder) {
                    // Added.
                    disc += remainder
                    // Remainder used.
                    remainder = 0.0
                }
                // Capped.
                item.copy(discountAmount = disc.coerceAtMost(line))
            }
        }

        // Table.
        if (tableCtx) {
            // Server.
            _serverTableItems.value = newItems.take(serverN)
            // Pending.
            _pendingItems.value = newItems.drop(serverN)
            // Percentage only.
            tableTabDiscountPercent = if (isPercentage) discountValue.coerceIn(0.0, 100.0) else null
        } else {
            // Basket.
            _basketItems.value = newItems
            // Cleared.
            tableTabDiscountPercent = null
        }
        // Context.
        val ctx = if (tableCtx) "table" else "sale"
        // Logs the discount.
        ComponentLogger.log(
            getApplication(), ComponentLogger.Component.TransactionLog,
            "DISCOUNT $ctx value=$discountValue isPercent=$isPercentage " +
                "totalDiscount=${newItems.sumOf { it.discountAmount }} lines=${newItems.size} serverLines=$serverN pendingTabPct=$tableTabDiscountPercent"
        )
        // Table.
        if (tableCtx) {
            // Non-null here.
            val ssuuid = areaPair!!.first
            // Percentage.
            val storedPct = tableTabDiscountPercent
            // Background patch.
            viewModelScope.launch(Dispatchers.IO) {
                // Patched.
                patchStoredSaleDiscountPercentage(ssuuid, storedPct)
            }
        }
        // Applied.
        return true
    }

    private suspend fun patchStoredSaleDiscountPercentage(ssuuid: String, percent: Double?) {
        // No credentials, no patch.
        val baseUrl = tokenStore.baseUrl ?: return
        // Token.
        val token = tokenStore.getTokenOrDefault(baseUrl) ?: return
        // Till id.
        val tillId = tillIdStore.tillId ?: return
        // Null becomes 0.
        val pct = (percent ?: 0.0).coerceIn(0.0, 100.0)
        // Client.
        val client: HazeSyncApiClient = hazeSyncClient(HazeSyncConfig(baseUrl, token, tillId))
        // Update.
        client.updateStoredSale(
            ssuuid,
            JSONObject().put("discount_percentage", pct),
        )
    }

    private suspend fun patchStoredSaleMember(ssuuid: String, memberId: String?, memberNumber: String?) {
        // No URL.
        val baseUrl = tokenStore.baseUrl ?: return
        // Token.
        val token = tokenStore.getTokenOrDefault(baseUrl) ?: return
        // Till id.
        val tillId = tillIdStore.tillId ?: return
        // Blank clears.
        val ok = hazeSyncClient(HazeSyncConfig(baseUrl, token, tillId)).updateStoredSale(
            ssuuid,
            JSONObject()
                .put("member_id", memberId?.trim().orEmpty())
                .put("member_number", memberNumber?.trim().orEmpty())
        )
        // Logs the patch.
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TableSync,
            "PATCH stored-sale member ssuuid=$ssuuid memberId=${memberId ?: "(cleared)"} ok=$ok"
        )
    }

    /** After a table save the attached member is dropped without repricing. */
    private fun clearAttachedMemberAfterTableSave() {
        // No member.
        if (_attachedMember.value == null) return
        // Dropped.
        clearAttachedMemberWithoutReprice()
        // Logs the clear.
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "MEMBER_CLEARED_AFTER_TABLE_SAVE table=${_currentTable.value?.second ?: "?"}"
        )
    }

    /** Restores the member recorded on a stored sale, looking it up by member number when one is given. */
    private suspend fun applyStoredSaleMemberFromServer(data: org.json.JSONObject) {
        // Id.
        val memberId = data.optString("member_id", "").trim()
        // Invalid id.
        if (!isValidMemberCatalogId(memberId)) {
            // Clears a member shown on the table.
            if (_currentTable.value != null && _attachedMember.value != null) {
                // Clears.
                clearAttachedMemberWithoutReprice()
            }
            // Done.
            return
        }
        // Already attached.
        if (_attachedMember.value?.id == memberId) return

        // Number.
        val memberNumber = data.optString("member_number", "").trim().takeIf { it.isNotEmpty() }
        // No number.
        if (memberNumber == null) {
            // Display-only member.
            applyLightweightStoredSaleMember(memberId, null)
            // Done.
            return
        }

        // Looked up.
        when (val lookup = lookupMemberForAttach(memberNumber, null, null)) {
            is LookupMemberResult.Found -> attachResolvedMember(lookup.member, pushToStoredSale = false)
            is LookupMemberResult.Matches -> attachResolvedMember(lookup.members.first(), pushToStoredSale = false)
            is LookupMemberResult.Error -> applyLightweightStoredSaleMember(memberId, memberNumber)
            else -> {}
        }
    }

    private suspend fun applyLightweightStoredSaleMember(memberId: String, memberNumber: String?) {
        // Clears and patches.
        clearAttachedMember(patchStoredSale = true, repriceBasket = false)
        // Display-only member.
        _attachedMember.value = AttachedMember(
            id = memberId,
            fullName = memberNumber?.let { "Member $it" } ?: "Member",
            memberNumber = memberNumber,
            planName = null,
            membershipPlanId = null,
            photoUrl = null,
            status = "active",
            expiryDate = null,
        )
        // Logs the display-only member.
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "MEMBER_FROM_STORED_SALE id=$memberId number=${memberNumber ?: "(none)"} (display only)"
        )
    }

    /** Remembers a phone number to use when the staged sale is committed. */
    fun setStagedPhoneForCommit(phone: String?) {
        // Blank becomes null.
        val digits = phone?.trim()?.takeIf { it.isNotBlank() }
        // Stored.
        stagedPhoneForCommit = digits
    }

    /** Hold sale locally until it is committed (not saved yet). */
    fun stagePendingSale(record: PendingSaleRecord) {
        // Stored.
        stagedSale = record
        // Phone reset.
        stagedPhoneForCommit = null
        // Logs the staging.
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.Transactions,
            "staged sale (not in DB yet) clientTxnId=${record.clientTxnId}"
        )
    }

    /**
     * Staged.
     */
    fun hasStagedSale(): Boolean = stagedSale != null

    /** Persist staged sale with customer phone. */
    suspend fun commitStagedSale(customerPhone: String?): String {
        // Throws when nothing is staged.
        val record = stagedSale ?: error("No staged sale to commit")
        // Cleared first.
        stagedSale = null
        // Passed phone wins.
        val phone = customerPhone?.trim()?.takeIf { it.isNotBlank() }
            ?: stagedPhoneForCommit
        // Reset.
        stagedPhoneForCommit = null
        // Saved.
        return saveTransaction(
            reference = record.reference,
            items = record.items,
            paymentMethod = record.paymentMethod,
            paymentsJson = record.paymentsJson,
            changeGiven = record.changeGiven,
            kineticTxnId = record.kineticTxnId,
            hansDigest = record.hansDigest,
            storedSaleId = record.storedSaleId,
            tableName = record.tableName,
            transactionType = "sale",
            deferSyncUpload = false,
            clientTxnId = record.clientTxnId,
            customerPhone = phone,
            memberId = record.memberId,
            memberNumber = record.memberNumber,
            priceLevelName = record.priceLevelName,
        )
    }

    /** Persists a sale or payment transaction and returns its client transaction id. */
    suspend fun saveTransaction(
        reference: String? = null,
        items: List<BasketItem> = emptyList(),
        paymentMethod: String,
        paymentsJson: String? = null,
        changeGiven: Double = 0.0,
        kineticTxnId: String? = null,
        hansDigest: String? = null,
        saleUuid: String? = null,
        parentSaleUuid: String? = null,
        storedSaleId: String? = null,
        tableName: String? = null,
        transactionType: String? = null,
        queueKitchenAfterSave: Boolean = true,
        clientTxnId: String? = null,
        customerPhone: String? = null,
        customerEmail: String? = null,
        ecomCustomerName: String? = null,
        ecomType: String? = null,
        deferSyncUpload: Boolean = false,
        memberId: String? = null,
        memberNumber: String? = null,
        priceLevelName: String? = null,
        transactionDescription: String? = null
    ): String {
        // Blocked sales throw IllegalStateException before any row is written.
        kassalovenSalesBlockedReason()?.let { msg ->
            throw IllegalStateException("Kassaloven sales blocked: $msg")
        }
        // Settlement lines.
        val checkoutItems = itemsForStoredSaleSettlement(
            items, storedSaleId, paymentMethod, transactionType
        )
        // Totals.
        val (totalNet, totalTax, totalGross) = TaxInclusive.basketNetTaxGross(checkoutItems)
        // Type.
        val inferredTxnType = inferSyncTransactionType(
            checkoutItems, transactionType ?: "sale", totalGross, storedSaleId, paymentMethod
        )
        // Kind.
        val kineticType = when {
            // Unpaid stored-sale saves are tab_add.
            storedSaleId.isNullOrBlank() == false && paymentMethod == "none" -> "tab_add"
            // Returns are sales.
            inferredTxnType != "sale" -> "sale"
            // Walk-in.
            storedSaleId.isNullOrBlank() -> "sale"
            else -> "tab_settlement"
        }
        // Settlement uploads differ.
        val itemsForUpload = if (kineticType == "tab_settlement") {
            // Settlement items.
            getItemsForStoredSaleUpload(storedSaleId, paymentMethod, transactionType ?: "sale")
        } else {
            // Checkout items.
            checkoutItems
        }
        // Level.
        val resolvedPriceLevel = resolvePriceLevelNameForPersist(priceLevelName, itemsForUpload)
        // Missing level.
        if (resolvedPriceLevel.isNullOrBlank()) {
            // Context.
            val ctx = locationResolutionContext()
            // Logs the missing level.
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.Transactions,
                "priceLevel MISSING at save ref=$reference ctx=${ctx.defaultPriceLevel} " +
                    "tillDefault=${tillConfigStore.defaultPriceLevel} " +
                    "venueEnabled=${tillConfigStore.venuePriceLevelsEnabled} " +
                    "venueLevels=${tillConfigStore.venuePriceLevelNames} " +
                    "overrideId=${(_orderPriceLevelOverride.value.id ?: "(none)")} " +
                    "overrideName=${(_orderPriceLevelOverride.value.name ?: "(none)")}"
            )
        }
        // Number.
        val resolvedMemberNumber = memberNumber?.trim()?.takeIf { it.isNotBlank() }
            ?: currentMemberNumber()
        // Description.
        val resolvedDescription = transactionDescription?.trim()?.takeIf { it.isNotBlank() }
            ?: currentTransactionDescription()
        // Lines.
        val lineItemsArray = org.json.JSONArray()
        // Each line.
        for (item in itemsForUpload) {
            // JSON.
            lineItemsArray.put(basketItemToLineJson(item))
        }
        // String.
        val lineItemsJsonStr = lineItemsArray.toString()
        // Id.
        val resolvedTxnId = clientTxnId?.trim()?.takeIf { it.isNotBlank() }
            ?: java.util.UUID.randomUUID().toString()
        // Pay link type.
        val resolvedEcomType = ecomType?.trim()?.takeIf { it.isNotBlank() }
            ?: if (paymentMethod.equals("pay_link", ignoreCase = true)) "pay_link" else null
        // Reference.
        val payLinkReference = if (!tableName.isNullOrBlank()) {
            "Table Payment — $tableName"
        } else {
            "Payment $reference"
        }
        // Pay link.
        val persistedPaymentsJson = if (paymentMethod.equals("pay_link", ignoreCase = true)) {
            // Backup.
            com.veltevel.data.api.PayLinkSyncDetails.buildPaymentsJsonBackup(
                email = customerEmail,
                customerName = ecomCustomerName,
                phone = customerPhone,
                description = payLinkReference
            )
        } else {
            // Payments.
            paymentsJson
        }
        // Status.
        val initialStatus = when {
            // Cancelled.
            inferredTxnType == "cancelled" -> "cancelled"
            // No sale.
            inferredTxnType == "no_sale" -> "approved"
            // Approved.
            kineticType == "tab_add" -> "approved"  // no payment captured
            // Pending.
            !resolvedEcomType.isNullOrBlank() || paymentMethod == "pay_link" -> "pending"  // awaiting payment
            // Pending.
            paymentMethod == "none" -> "pending"  // not paid yet
            else -> "approved"
        }
        // Return flag.
        val isReturn = inferredTxnType == "return"
        // Voucher lines.
        val (voucherLinesJson, tenderLinesJson) = buildVoucherLineJsons(
            isReturn = isReturn,
            paymentMethod = paymentMethod,
            paymentsJson = persistedPaymentsJson
        )
        // Single-method stored value.
        val effectiveTenderLinesJson = if (tenderLinesJson != null && storedValueTenderAmount() > 0.0 &&
            paymentMethod !in listOf("split", "none", "pay_link")
        ) {
            // Due.
            val due = amountDueAfterVoucher(checkoutItems)
            // Due over a cent.
            if (due > 0.009) {
                // Tender.
                com.veltevel.data.vouchers.VoucherTxnLines.tenderLinesJson(
                    _appliedVoucher.value?.takeIf {
                        it.voucher.type == com.veltevel.data.vouchers.VoucherType.STORED_VALUE
                    },
                    listOf(paymentMethod.lowercase() to due),
                    isReturn
                )
            } else tenderLinesJson
        } else tenderLinesJson
        // Row id uses millis.
        val txn = com.veltevel.data.entities.Transaction(
            id = "txn-" + System.currentTimeMillis(),
            clientTxnId = resolvedTxnId,
            reference = reference.orEmpty(),
            itemsJson = lineItemsJsonStr,
            subtotal = totalNet,
            taxTotal = totalTax,
            total = totalGross,
            paymentMethod = paymentMethod,
            paymentsJson = persistedPaymentsJson,
            changeGiven = changeGiven,
            storedSaleId = storedSaleId,
            transactionKind = kineticType,
            transactionType = inferredTxnType,
            status = initialStatus,
            saleUuid = saleUuid?.let { it },
            parentSaleUuid = parentSaleUuid?.let { it },
            staffUserId = staffSessionStore.userId,
            customerPhone = customerPhone?.trim()?.takeIf { it.isNotBlank() },
            customerEmail = customerEmail?.trim()?.takeIf { it.isNotBlank() },
            ecomCustomerName = ecomCustomerName?.trim()?.takeIf { it.isNotBlank() },
            ecomType = resolvedEcomType,
            hansDigest = hansDigest?.trim()?.takeIf { it.isNotBlank() },
            memberId = memberId?.trim()?.takeIf { it.isNotBlank() } ?: currentMemberId(),
            memberNumber = resolvedMemberNumber,
            priceLevelName = resolvedPriceLevel,
            transactionDescription = resolvedDescription,
            discountLinesJson = voucherLinesJson,
            tenderLinesJson = effectiveTenderLinesJson
        )
        // Insert.
        db.transactionDao().insert(txn)
        // Journal.
        appendElectronicJournal(txn)
        // Description cleared.
        clearTransactionDescription()
        // Voucher cleared.
        clearAppliedVoucherWithoutRestore()
        // Pay link log.
        if (paymentMethod.equals("pay_link", ignoreCase = true)) {
            // Logs the pay link.
            com.veltevel.data.log.PayLinkTransactionLogger.logSaved(
                getApplication(),
                txn,
                customerEmail
            )
        }
        // Log line.
        val sb = StringBuilder()
        // Kind.
        sb.append("PAYMENT kind=").append(kineticType)
        // Type.
        sb.append(" syncType=").append(inferredTxnType)
        // Method.
        sb.append(" method=").append(paymentMethod)
        // Reference.
        sb.append(" reference=").append(reference)
        // Total.
        sb.append(" total=").append(totalGross)
        // Settlement.
        if (kineticType == "tab_settlement") {
            // Upload count.
            sb.append(" settlement uploadItems=").append(itemsForUpload.size)
            // Checkout count.
            sb.append(" checkoutItems=").append(checkoutItems.size)
        } else {
            // Items.
            sb.append(" items=").append(itemsForUpload.size)
        }
        // Table.
        if (storedSaleId != null) sb.append(" table=").append(storedSaleId)
        // Logs the payment.
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            sb.toString()
        )
        // Configurators.
        logConfiguratorLinesPersisted(resolvedTxnId, reference, itemsForUpload)
        // Phone flag.
        val phoneLogged = !customerPhone.isNullOrBlank()
        // Digest flag.
        val hansLogged = !hansDigest.isNullOrBlank()
        // Logs the saved row.
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.Transactions,
            "saved txn clientTxnId=$resolvedTxnId phone=$phoneLogged hans=$hansLogged priceLevel=${resolvedPriceLevel ?: "(none)"} " +
                "pricingCtx=${locationResolutionContext().defaultPriceLevel ?: "(none)"} " +
                "ecomType=${resolvedEcomType ?: "(none)"} " +
                "ecomEmail=${customerEmail?.trim()?.takeIf { it.isNotBlank() } ?: "(none)"}"
        )
        // Kitchen for sales.
        if (queueKitchenAfterSave && inferredTxnType == "sale") {
            // Unpaid tab saves or walk-ins.
            val shouldQueueKitchen = paymentMethod == "none" || storedSaleId == null
            // Positive lines.
            if (shouldQueueKitchen && itemsForUpload.any { it.quantity > 0 }) {
                // Queued.
                queueKitchenPrints(itemsForUpload, tableName, reference)
            }
        }
        // Trigger the upload worker (picks up this new transaction)
        if (!deferSyncUpload) {
            // Errors ignored.
            try {
                // Worker.
                TransactionUploadWorker.enqueue(getApplication())
                // Journal.
                val ejService = ElectronicJournalService.getInstance(getApplication())
                // Immediate upload when the journal asks for it.
                if (ejService.isEnabled &&
                    ejService.offlineStatus().syncPriority == SyncPriority.IMMEDIATE
                ) {
                    // Uploads.
                    uploadPendingTransactions()
                }
            } catch (_: Exception) {}
        } else {
            // Logs the deferral.
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.Transactions,
                "sync upload deferred until loyalty/post-sale phone clientTxnId=$resolvedTxnId"
            )
        }
        // Paid sale or return.
        if ((inferredTxnType == "sale" || inferredTxnType == "return") && paymentMethod != "none") {
            // Return mode off.
            _returnModeNextSale.value = false
            // Member dropped.
            clearAttachedMemberWithoutReprice()
        }
        // Finalize held sale.
        if (inferredTxnType != "cancelled" && inferredTxnType != "no_sale") {
            // Finalized.
            finalizeActiveHeldSale(resolvedTxnId)
        }
        // Id.
        return resolvedTxnId
    }

    /**
     * Store the customer's phone number (trimmed; blank clears it) against a local saved transaction.
     */
    suspend fun updateCustomerPhone(clientTxnId: String, phone: String?) {
        // Blank clears.
        val trimmed = phone?.trim()?.takeIf { it.isNotBlank() }
        // Stored.
        db.transactionDao().updateCustomerPhone(clientTxnId, trimmed)
    }

    /**
     * Release the sync hold on a locally saved transaction.
     */
    suspend fun releaseTransactionSyncHold(clientTxnId: String) {
        // Released.
        db.transactionDao().releaseSyncHold(clientTxnId)
    }

    /**
     * Ladda upp väntande transaktioner — schemalägger [TransactionUploadWorker] och laddar
     * dessutom upp direkt i bakgrunden.
     */
    fun flushPendingTransactionUpload() {
        // Errors ignored.
        try {
            // Worker.
            TransactionUploadWorker.enqueue(getApplication())
        } catch (_: Exception) { /* ignoreras — direktuppladdningen nedan körs ändå */ }
        // Background.
        viewModelScope.launch(Dispatchers.IO) {
            // Errors ignored.
            try { uploadPendingTransactions() } catch (_: Exception) { }
        }
    }

    /**
     * Like [flushPendingTransactionUpload] but suspends until the direct upload finishes and
     * returns the result of [uploadPendingTransactions].
     */
    suspend fun flushPendingTransactionUploadNow(): Int {
        // Errors ignored.
        try {
            // Worker.
            TransactionUploadWorker.enqueue(getApplication())
        } catch (_: Exception) { }
        // Count.
        return uploadPendingTransactions()
    }

    /**
     * Same persistence as normal checkout, then marks the online order as paid.
     */
    suspend fun saveOnlineOrderPayment(
        onlineOrderId: String,
        displayReference: String,
        items: List<BasketItem>,
        paymentMethod: String,
        paymentsJson: String,
        changeGiven: Double,
        kineticTxnId: String? = null,
        deferSyncUpload: Boolean = false,
    ): String {
        // Reference fallback.
        val ref = displayReference.ifBlank { "ONLINE-$onlineOrderId" }
        // Saved.
        val txnId = saveTransaction(
            reference = ref,
            items = items,
            paymentMethod = paymentMethod,
            paymentsJson = paymentsJson,
            changeGiven = changeGiven,
            customerPhone = null,
            kineticTxnId = kineticTxnId,
            transactionType = "online_payment",
            deferSyncUpload = deferSyncUpload,
        )
        // Marked paid.
        db.onlineOrderDao().markPaid(onlineOrderId, "paid", System.currentTimeMillis(), txnId)
        // Id.
        return txnId
    }

    /**
     * Audit a no-sale: stored as an item-less row with payment method "none", zero change
     * and order source "no_sale".
     */
    suspend fun saveNoSaleAudit() {
        // No sale audit.
        saveTransaction(
            reference = "NO-SALE-${System.currentTimeMillis()}",
            items = emptyList(),
            paymentMethod = "none",
            paymentsJson = null,
            changeGiven = 0.0,
            transactionType = "no_sale",
        )
    }

    /**
     * Mirror a sale into the electronic journal. Best-effort — a journal failure is logged
     * and swallowed instead of being thrown to the caller.
     */
    private suspend fun appendElectronicJournal(txn: Transaction) {
        // Errors swallowed.
        try {
            // Service.
            val service = ElectronicJournalService.getInstance(getApplication())
            // Log a sales block so the state is visible; the sale is still journaled below.
            service.salesBlockedReason()?.let { reason ->
                ComponentLogger.log(
                    getApplication(),
                    ComponentLogger.Component.TransactionLog,
                    "Kassaloven sales blocked: $reason",
                )
            }
            // Appended.
            val entry = service.appendFromTransaction(txn)
            // Sequence stored.
            lastJournalSequenceNumber = entry?.sequenceNumber
        } catch (e: Exception) {
            // Logs the failure.
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.TransactionLog,
                "electronic journal append failed: ${e.message}",
            )
            // swallowed — journaling is best-effort
        }
    }

    /**
     * Why the electronic journal currently blocks sales, or null when they are not blocked.
     */
    fun kassalovenSalesBlockedReason(): String? =
        ElectronicJournalService.getInstance(getApplication()).salesBlockedReason()

    /**
     * Toggle training mode. The flag is stored in [TrainingModeStore] and mirrored into the
     * electronic journal's secure storage.
     */
    fun setTrainingMode(enabled: Boolean) {
        // Stored.
        TrainingModeStore(getApplication()).enabled = enabled
        // Also drive the electronic-journal training flag; the journal update only runs
        // when the journal is enabled.
        val svc = ElectronicJournalService.getInstance(getApplication())
        // The secure-storage flag is written whether or not the journal is enabled; only
        // the journal event depends on isEnabled.
        svc.secureStorage.trainingMode = enabled
        // Journal event only when enabled.
        if (svc.isEnabled) {
            // Journal update.
            viewModelScope.launch(Dispatchers.IO) { com.veltevel.ui.setTrainingMode(svc, enabled) }
        }
    }

    /** Whether training mode is on, read from [TrainingModeStore]. */
    fun isTrainingMode(): Boolean {
        // Store.
        val store = TrainingModeStore(getApplication())
        // Service.
        val svc = ElectronicJournalService.getInstance(getApplication())
        // If the store is off but the secure-storage flag is set, promote it into the store.
        if (!store.enabled && svc.secureStorage.trainingMode) store.enabled = true
        // Value.
        return store.enabled
    }

    /** Alias of [setTrainingMode]. */
    fun setKassalovenTrainingMode(enabled: Boolean) = setTrainingMode(enabled)

    /** Alias of [isTrainingMode]. */
    fun isKassalovenTrainingMode(): Boolean = isTrainingMode()

    /**
     * Audit a cancelled payment: saved with order source "cancelled", no payment and the
     * current table, then pending uploads are flushed. Does nothing for an empty basket.
     */
    suspend fun saveCancelledPaymentAudit(items: List<BasketItem>) {
        // Empty basket.
        if (items.isEmpty()) return
        // Table.
        val pair = _currentTable.value
        // Cancelled row.
        saveTransaction(
            reference = "CANCELLED-${System.currentTimeMillis()}",
            items = items,
            paymentMethod = "none",
            paymentsJson = null,
            changeGiven = 0.0,
            storedSaleId = pair?.first,
            tableName = pair?.second,
            transactionType = "cancelled",
        )
        // Upload.
        flushPendingTransactionUpload()
    }

    suspend fun saveSplitTransaction(
        reference: String,
        items: List<BasketItem>,
        payments: List<PartPayment>,
        changeGiven: Double,
        saleUuid: String? = null,
        storedSaleId: String? = null,
        tableName: String? = null,
        /** Items are already on the tab: no line items are uploaded for the stored sale. */
        itemsAlreadyOnTab: Boolean = false,
        /** When true, the transaction upload worker is not enqueued. */
        deferSyncUpload: Boolean = false,
        clientTxnId: String? = null
    ): String {
        // Always sale.
        val transactionType = "sale"
        // Settlement items.
        val settlementItems = itemsForStoredSaleSettlement(
            items,
            storedSaleId,
            "split",
            transactionType
        )
        // Upload items.
        val uploadItems = when {
            // Stored sale.
            !storedSaleId.isNullOrBlank() -> when {
                // Already on the tab.
                itemsAlreadyOnTab -> emptyList()
                else -> getItemsForStoredSaleUpload(storedSaleId, "split")
            }
            else -> settlementItems
        }
        // Totals.
        val (net, tax, gv) = TaxInclusive.basketNetTaxGross(settlementItems)
        // Type.
        val syncType = inferSyncTransactionType(
            settlementItems,
            transactionType,
            gv,
            storedSaleId,
            "split"
        )
        // Lines.
        val itemsArr = JSONArray()
        // JSON.
        uploadItems.forEach { itemsArr.put(basketItemToLineJson(it)) }
        // Payments.
        val paymentsArr = JSONArray()
        // Each part.
        payments.forEach { 
            // Object.
            val obj = JSONObject()
            // Method and amount.
            obj.put("method", it.method); obj.put("amount", it.amount)
            // Optional id.
            it.kineticTxnId?.let { tid -> obj.put("transaction_id", tid) }
            // Added.
            paymentsArr.put(obj)
        }

        // Kind.
        val saleKind = when {
            // Tab settlement.
            !storedSaleId.isNullOrBlank() -> "tab_settlement"
            else -> "sale"
        }
        // Id.
        val batchTxnId = clientTxnId ?: UUID.randomUUID().toString()
        // Level.
        val savedPriceLevel = resolvePriceLevelNameForPersist(
            explicit = null,
            items = settlementItems
        )
        // Member snapshot.
        val memberSnap = currentMemberId()
        // Number snapshot.
        val memberNumberSnap = currentMemberNumber()
        // Description snapshot.
        val noteSnap = currentTransactionDescription()
        // Return flag.
        val isRet = syncType == "return"
        // Payments string.
        val splitPayments = paymentsArr.toString()
        // Voucher lines.
        val (vl, vp) = buildVoucherLineJsons(isRet, "split", splitPayments)
        // Row.
        val txn = Transaction(
            id = "txn-${System.currentTimeMillis()}",
            clientTxnId = batchTxnId,
            reference = reference,
            itemsJson = itemsArr.toString(),
            subtotal = net,
            taxTotal = tax,
            total = gv,
            paymentMethod = "split",
            paymentsJson = splitPayments,
            changeGiven = changeGiven,
            storedSaleId = storedSaleId,
            transactionKind = saleKind,
            transactionType = syncType,
            status = "approved",
            saleUuid = saleUuid,
            staffUserId = staffSessionStore.userId,
            priceLevelName = savedPriceLevel,
            memberId = memberSnap,
            memberNumber = memberNumberSnap,
            transactionDescription = noteSnap,
            discountLinesJson = vl,
            tenderLinesJson = vp
        )
        // Insert.
        db.transactionDao().insert(txn)
        // Journal.
        appendElectronicJournal(txn)
        // Description cleared.
        clearTransactionDescription()
        // Voucher cleared.
        clearAppliedVoucherWithoutRestore()
        // Logs the split payment.
        ComponentLogger.log(getApplication<Application>(), ComponentLogger.Component.TransactionLog, "PAYMENT kind=$saleKind method=split reference=$reference total=$gv ${if (saleKind == "tab_settlement") "settlement uploadItems=${uploadItems.size} checkoutItems=${settlementItems.size}" else "items=${uploadItems.size}"} parts=[${payments.joinToString(",") { "${it.method}@${it.amount}" }}]")
        // Configurators.
        logConfiguratorLinesPersisted(batchTxnId, reference, uploadItems)
        // Kitchen for walk-ins.
        if (storedSaleId == null) queueKitchenPrints(items, tableName, reference)
        // Worker.
        if (!deferSyncUpload) {
            // Enqueued.
            TransactionUploadWorker.enqueue(getApplication())
        }
        // Member dropped.
        clearAttachedMemberWithoutReprice()
        // Id.
        return batchTxnId
    }

    suspend fun saveCancelledSplitPartPayments(
        items: List<BasketItem>,
        payments: List<PartPayment>,
        saleUuid: String
    ) {
        // One row per part.
        payments.forEach { payment ->
            val partialItem = BasketItem(
                productId = "partial",
                productName = "Partial payment (Sale $saleUuid)",
                variationDesc = "",
                unitPrice = payment.amount,
                taxRate = 0.0,
                quantity = 1
            )
            // Reference.
            val b2txnId = "TXN-" + System.currentTimeMillis() + "-" + payment.method
            // Payment.
            val paymentJson = JSONObject().apply {
                // Method.
                put("method", payment.method)
                // Amount.
                put("amount", payment.amount)
                // Optional id.
                payment.kineticTxnId?.let { put("transaction_id", it) }
            }.toString()
            // Saved.
            saveTransaction(
                reference = b2txnId,
                items = listOf(partialItem),
                paymentMethod = payment.method,
                paymentsJson = paymentJson,
                changeGiven = 0.0,
                kineticTxnId = payment.kineticTxnId,
                saleUuid = saleUuid
            )
        }
    }

    /** Queues kitchen prints in the outbox, grouped by the resolved printer stations of each product. */
    private suspend fun queueKitchenPrints(
        items: List<BasketItem>,
        tableName: String?,
        orderNumber: String? = "TXN-${System.currentTimeMillis()}"
    ) {
        // Venue.
        val venueId = tillConfigStore.venueId
        // Message.
        val calledMessage = "queueKitchenPrints: called items=${items.size} venueId=${venueId ?: "null"} table=$tableName"
        // Debug log.
        Log.d("KitchenPrint", calledMessage)
        // Logged.
        ComponentLogger.log(getApplication(), ComponentLogger.Component.KitchenPrint, calledMessage)
        // No venue.
        if (venueId.isNullOrBlank()) {
            // Skip logged.
            ComponentLogger.log(getApplication(), ComponentLogger.Component.KitchenPrint, "queueKitchenPrints: SKIP \u2013 no venue_id (config not synced or till not linked)")
            // Stops.
            return
        }
        // Group by printer station id so each outbox row stores one station.
        val stationsByLogicalId = mutableMapOf<String, MutableList<BasketItem>>()
        // Counters.
        var skippedNoProduct = 0
        // Counter.
        var skippedNoStation = 0
        // Counter.
        var skippedInvalid = 0
        // Context.
        val ctx = locationResolutionContext()
        // Each item.
        for (item in items) {
            // Product.
            val product = repository.getProductById(item.productId)
            // Missing.
            if (product == null) {
                // Counted.
                skippedNoProduct++
                ComponentLogger.log(getApplication(), ComponentLogger.Component.KitchenPrint, "queueKitchenPrints: skip productId=${item.productId} name=${item.productName} \u2013 product not in DB")
                // Skipped.
                continue
            }
            // Resolve the printer stations for the product
            val logicalPrinterId = repository.resolvedPrinterStationsCsv(item.productId, ctx)?.trim()?.takeIf { it.isNotBlank() }
            // No station.
            if (logicalPrinterId == null) {
                // Counted.
                skippedNoStation++
                ComponentLogger.log(getApplication(), ComponentLogger.Component.KitchenPrint, "queueKitchenPrints: skip productId=${item.productId} name=${item.productName} \u2013 logicalPrinterId is null/blank (product has no printer_station_id)")
                // Skipped.
                continue
            }
            // Invalid.
            if (logicalPrinterId.equals("null", ignoreCase = true) || logicalPrinterId.equals("undefined", ignoreCase = true)) {
                // Counted.
                skippedInvalid++
                ComponentLogger.log(getApplication(), ComponentLogger.Component.KitchenPrint, "queueKitchenPrints: skip productId=${item.productId} \u2013 logicalPrinterId=$logicalPrinterId (invalid)")
                // Skipped.
                continue
            }
            // Comma list.
            val stationIds = logicalPrinterId.split(",").map { it.trim() }.filter { it.isNotBlank() && it != "null" }
            // Each station.
            for (stationId in stationIds) {
                // Grouped.
                stationsByLogicalId.getOrPut(stationId) { mutableListOf() }.add(item)
            }
        }
        // Nothing.
        if (stationsByLogicalId.isEmpty()) {
            // Logged.
            ComponentLogger.log(getApplication(), ComponentLogger.Component.KitchenPrint, "queueKitchenPrints: no items to print \u2013 skippedNoProduct=$skippedNoProduct skippedNoStation=$skippedNoStation skippedInvalid=$skippedInvalid")
            // Stops.
            return
        }
        // Per station.
        for ((logicalPrinterId, printItems) in stationsByLogicalId) {
            // Kitchen lines.
            val kitchenLines = SortingPrintOrder.buildKitchenLines(db, printItems)
            // Array.
            val itemsArray = JSONArray()
            // Each line.
            for (line in kitchenLines) {
                // Object.
                val obj = JSONObject()
                // Top-level lines only.
                val basketMatch = if (line.indentLevel <= 0) {
                    printItems.find { it.productName == line.productName && it.variationDesc == line.variation && it.quantity == line.quantity }
                } else null
                // Product id.
                basketMatch?.productId?.takeIf { it.isNotBlank() }?.let { obj.put("productId", it) }
                // Name.
                obj.put("productName", line.productName)
                // Variation.
                obj.put("variationDesc", line.variation)
                // Quantity.
                obj.put("quantity", line.quantity)
                // Price.
                basketMatch?.let { obj.put("unitPrice", it.unitPrice) }
                // Header.
                line.sectionHeader?.let { obj.put("sectionHeader", it) }
                // Indent.
                if (line.indentLevel > 0) obj.put("indentLevel", line.indentLevel)
                // Condiments.
                if (line.condimentLines.isNotEmpty()) {
                    // Array.
                    obj.put("condimentLines", JSONArray(line.condimentLines))
                }
                // Added.
                itemsArray.put(obj)
            }
            // String.
            val itemsJson = itemsArray.toString()
            // Queued.
            db.pendingKitchenPrintDao().insert(
                PendingKitchenPrint(
                    printerStationId = logicalPrinterId,
                    linesJson = itemsJson,
                    tableName = tableName,
                    orderNumber = orderNumber,
                    tillName = tillConfigStore.tillName
                )
            )
            // Logs the queued station.
            ComponentLogger.log(getApplication(), ComponentLogger.Component.KitchenPrint, "queue: station=$logicalPrinterId items=${printItems.size} table=$tableName")
        }
        // Errors ignored.
        try {
            // Worker.
            KitchenPrintWorker.enqueue(getApplication())
        } catch (_: Exception) { }
    }

    /**
     * Upload pending transactions and return a batch summary for sync messaging.
     */
    suspend fun uploadPendingTransactionsBatch(): TransactionSyncUploader.UploadBatchResult {
        // IO.
        return withContext(Dispatchers.IO) {
            // Till id.
            val tillId = tillIdStore.tillId
            // Missing.
            if (tillId.isNullOrBlank()) {
                // Warned.
                Log.w(TAG, "uploadPendingTransactions: skipped \u2013 no till_id configured")
                // Empty result.
                return@withContext TransactionSyncUploader.UploadBatchResult(0, 0, false)
            }
            // Uploaded.
            val result = TransactionSyncUploader.uploadPending(getApplication())
            // Reachability.
            markSyncApiReachable(result.allSucceeded)
            // Result.
            result
        }
    }

    /**
     * Upload pending transactions.
     * Returns number successfully synced (for UI messaging).
     */
    suspend fun uploadPendingTransactions(): Int {
        // Count.
        return uploadPendingTransactionsBatch().uploadedCount
    }

    /**
     * Key map mode.
     */
    fun isKeyMapMode(): Boolean =
        tillConfigStore.keyMapBrowsingEnabled &&
            !tillConfigStore.forceProductBrowserOverKeyMaps &&
            keyMapController.isEnabled

    fun setKeyMapBrowsingEnabled(enabled: Boolean) {
        // Stored.
        tillConfigStore.keyMapBrowsingEnabled = enabled
        // Revision.
        _keyMapRevision.value = System.currentTimeMillis()
    }

    fun reloadKeyMapsFromStore() {
        // Errors fall back to no layout.
        try {
            // Layout.
            val layout = tillConfigStore.effectiveKeyMapLayout()
            // Loaded.
            keyMapController.load(layout)
            // Revision.
            _keyMapRevision.value = System.currentTimeMillis()
        } catch (t: Throwable) {
            // Logged.
            Log.e("ProductListViewModel", "reloadKeyMapsFromStore failed", t)
            // Cleared.
            keyMapController.load(null)
        }
        // Content refresh.
        viewModelScope.launch(Dispatchers.IO) {
            // Refreshed.
            refreshKeyMapContent()
        }
    }

    /**
     * Key set.
     */
    fun applyKeySetSelection(setId: String?): Boolean {
        // Blank.
        if (setId.isNullOrBlank()) {
            // Browser.
            tillConfigStore.forceProductBrowserOverKeyMaps = true
            // Enabled.
            tillConfigStore.keyMapBrowsingEnabled = true
            // Reload.
            reloadKeyMapsFromStore()
            // Done.
            return true
        }
        // Catalog.
        val catalog = tillConfigStore.keyMapCatalog
        // Layout.
        val layout = catalog?.layoutForSetId(setId)
            ?: tillConfigStore.keyMapLayout
                ?.takeIf { it.keySet.id.equals(setId, ignoreCase = true) }
            ?: return false
        // Stored.
        tillConfigStore.keyMapLayout = layout
        // Maps.
        tillConfigStore.forceProductBrowserOverKeyMaps = false
        // Enabled.
        tillConfigStore.keyMapBrowsingEnabled = true
        // Reload.
        reloadKeyMapsFromStore()
        // Done.
        return true
    }

    fun selectKeyMapTab(keyMapId: String) {
        // Tab.
        keyMapController.selectTab(keyMapId)
        // Refresh.
        viewModelScope.launch(Dispatchers.IO) {
            // Refreshed.
            refreshKeyMapContent()
        }
    }

    fun keyMapNavigateTo(targetKeyMapId: String) {
        // Navigate.
        keyMapController.navigateToKeyMap(targetKeyMapId)
        // Refresh.
        viewModelScope.launch(Dispatchers.IO) {
            // Refreshed.
            refreshKeyMapContent()
        }
    }

    fun keyMapPushNavigation(frame: KeyMapNavFrame) {
        // Push.
        keyMapController.pushNavigation(frame)
        // Refresh.
        viewModelScope.launch(Dispatchers.IO) {
            // Refreshed.
            refreshKeyMapContent()
        }
    }

    fun keyMapOpenGroup(groupId: String?, nameHint: String?, actionType: KeyMapActionType) {
        // Background.
        viewModelScope.launch(Dispatchers.IO) {
            // Errors logged.
            try {
                // Groups.
                val groups = db.productGroupDao().getAll()
                // Resolved.
                val resolved = KeyMapGroupResolver.resolveGroupId(groupId, nameHint, groups)
                // Unknown.
                if (resolved == null) {
                    // Warned.
                    android.util.Log.w(
                        "ProductListViewModel",
                        "keyMapOpenGroup: unknown group groupId=$groupId nameHint=$nameHint"
                    )
                    // Stops.
                    return@launch
                }
                // Pushed.
                keyMapController.pushNavigation(
                    KeyMapGroupResolver.frameForGroup(resolved, groups)
                )
                // Refreshed.
                refreshKeyMapContent()
            } catch (e: Exception) {
                // Logged.
                android.util.Log.e("ProductListViewModel", "keyMapOpenGroup failed", e)
            }
        }
    }

    fun keyMapBack(): Boolean {
        // Popped.
        val handled = keyMapController.popNavigation()
        // Handled.
        if (handled) {
            // Refresh.
            viewModelScope.launch(Dispatchers.IO) {
                // Refreshed.
                refreshKeyMapContent()
            }
        }
        // Result.
        return handled
    }

    suspend fun refreshKeyMapContent() {
        // Errors logged.
        try {
            // Disabled.
            if (!keyMapController.isEnabled) return
            // Layout.
            val layout = keyMapController.layout() ?: return
            // Groups.
            val groups = db.productGroupDao().getAll()
            // Overlay.
            if (keyMapController.currentOverlay() != null) {
                // Frame.
                val frame = keyMapController.currentOverlay() ?: return
                // Buttons.
                keyMapController.updateOverlayButtons(buildKeyMapOverlayButtons(frame, groups))
                // Done.
                return
            }
            // Map.
            val map = keyMapController.activeKeyMap() ?: return
            // Non-blank buttons.
            val byPos = map.buttons.filter { it.actionType != KeyMapActionType.BLANK }.associate { btn ->
                val label = try {
                    // Label.
                    KeyMapLabelResolver.resolveButton(btn, layout, repository, locationResolutionContext(), groups)
                } catch (e: Throwable) {
                    // Warned.
                    Log.w("ProductListViewModel", "key map label resolve failed pos=${btn.position}", e)
                    // Fallback.
                    KeyMapGridCell.Button(KeyMapLabelResolver.fallbackLabel(btn), btn.color, btn)
                }
                // Position.
                btn.position to label
            }
            // Buttons.
            keyMapController.updateResolvedTabButtons(byPos)
        } catch (e: Exception) {
            // Logged.
            Log.e("ProductListViewModel", "refreshKeyMapContent failed", e)
        }
    }

    private suspend fun buildKeyMapOverlayButtons(
        frame: KeyMapNavFrame,
        groups: List<com.veltevel.data.entities.ProductGroup>,
    ): List<KeyMapGridCell.Button> = when (frame) {
        is KeyMapNavFrame.ProductGroup -> productOverlayCells(frame.groupId)
        is KeyMapNavFrame.MasterGroup -> overlayCellsForGroup(
            frame.groupId,
            groups,
            KeyMapActionType.NAVIGATE_PARENT_GROUP,
        )
        is KeyMapNavFrame.ParentGroup -> overlayCellsForGroup(
            frame.groupId,
            groups,
            KeyMapActionType.NAVIGATE_GROUP,
        )
        is KeyMapNavFrame.KeyMapTab -> emptyList()
    }

    private suspend fun overlayCellsForGroup(
        groupId: String,
        groups: List<com.veltevel.data.entities.ProductGroup>,
        childAction: KeyMapActionType,
    ): List<KeyMapGridCell.Button> {
        // Subgroups.
        val subgroups = KeyMapGroupResolver.childGroups(groups, groupId)
        // Any.
        if (subgroups.isNotEmpty()) {
            // Buttons.
            return subgroups.map { overlayGroupButton(it, childAction) }
        }
        // Products.
        return productOverlayCells(groupId)
    }

    private suspend fun productOverlayCells(groupId: String): List<KeyMapGridCell.Button> {
        // Context.
        val ctx = locationResolutionContext()
        // When the group holds no products directly, look them up by parent group instead.
        val childProducts = db.productDao().getByProductGroup(groupId).ifEmpty {
            // Parent fallback.
            db.productDao().getByParentProductGroup(groupId)
        }
        // Variations.
        val variantsByProduct = repository.getVariationsGroupedByProductIds(childProducts.map { it.id })
        // Products.
        return childProducts
            .filter { product ->
                val activeVariants = variantsByProduct[product.id] ?: emptyList()
                // Available only.
                !ProductLocationResolver.isUnavailableAtEffectivePriceLevel(product, ctx, activeVariants)
            }
            .map { overlayProductButton(it) }
    }

    /**
     * Group button.
     */
    private fun overlayGroupButton(group: com.veltevel.data.entities.ProductGroup, action: KeyMapActionType): KeyMapGridCell.Button =
        KeyMapGridCell.Button(
            label = group.name,
            color = "#475569",
            source = KeyMapButton(
                position = 0,
                actionType = action,
                label = group.name,
                color = "#475569",
                productId = null,
                variantId = null,
                functionKey = null,
                targetKeymapId = null,
                groupId = group.id,
                groupNameHint = group.name,
            ),
        )

    /**
     * Product button.
     */
    private fun overlayProductButton(product: com.veltevel.data.entities.Product): KeyMapGridCell.Button {
        // Label fallback.
        val label = cleanCatalogLabel(product.name) ?: "Product"
        // Button.
        return KeyMapGridCell.Button(
            label = label,
            color = "#6366f1",
            basketProductId = product.id,
            source = KeyMapButton(
                position = 0,
                actionType = KeyMapActionType.PRODUCT_SELECT_VARIANT,
                label = label,
                color = "#6366f1",
                productId = product.id,
                variantId = null,
                productNameHint = label,
                functionKey = null,
                targetKeymapId = null,
                groupId = null,
            ),
            showAsCatalogTile = true,
            productImageUrl = product.imageUrl,
            productTileColor = product.color,
        )
    }

    companion object {
        /**
         * Log tag.
         */
        private const val TAG = "ProductListViewModel"
    }

    /**
     * Attach result.
     */
    sealed class AttachMemberResult {
        /**
         * Success.
         */
        data object Success : AttachMemberResult()
        /**
         * Error.
         */
        data class Error(val message: String) : AttachMemberResult()
    }

    /**
     * Voucher result.
     */
    sealed class ApplyVoucherResult {
        /**
         * Success.
         */
        data object Success : ApplyVoucherResult()
        /**
         * Error.
         */
        data class Error(val message: String) : ApplyVoucherResult()
    }

    /**
     * Scanned table.
     */
    data class ScannedTable(
        val ssuuid: String,
        val name: String,
        val total: Double,
    )

    /**
     * Pending split.
     */
    internal data class PendingTableSplitPay(
        val splitLines: List<TableSplitLineSelection>,
        val sourceSsuuid: String,
        val sourceName: String,
    )

    /**
     * Server work.
     */
    internal data class SplitPayServerWork(
        val pending: PendingTableSplitPay,
        val serverLinesForRemoval: List<BasketItem>,
        val reference: String,
        val payments: List<PartPayment>,
        val changeGiven: Double,
        val saleUuid: String,
        val clientTxnId: String,
    )

    /**
     * Override.
     */
    private data class MemberPriceLevelOverride(
        val id: String?,
        val name: String,
    )

    /**
     * Order override.
     */
    internal data class OrderPriceLevelOverride(
        val id: String? = null,
        val name: String? = null,
    ) {
        /**
         * Set.
         */
        val isSet: Boolean
            get() = id != null || name != null
    }

    /**
     * Lookup result.
     */
    sealed class LookupMemberResult {
        /**
         * Found.
         */
        data class Found(val member: Member) : LookupMemberResult()
        /**
         * Matches.
         */
        data class Matches(val members: List<Member>) : LookupMemberResult()
        /**
         * Error.
         */
        data class Error(val message: String) : LookupMemberResult()
    }

    /**
     * Voucher lookup.
     */
    sealed class LookupVoucherResult {
        /**
         * Found.
         */
        data class Found(val voucher: Voucher) : LookupVoucherResult()
        /**
         * Error.
         */
        data class Error(val message: String) : LookupVoucherResult()
    }

    /**
     * Split result.
     */
    sealed class TableSplitCompleteResult {
        /**
         * Success.
         */
        data class Success(
            val clientTxnId: String,
            val childTableName: String
        ) : TableSplitCompleteResult()
        /**
         * Error.
         */
        data class Error(val message: String) : TableSplitCompleteResult()
    }

    /**
     * Preview.
     */
    data class TableSplitPaymentPreview(
        val items: List<BasketItem>,
        val total: Double,
        val sourceTableName: String
    )

    /**
     * Selection.
     */
    data class TableSplitLineSelection(
        val displayIndex: Int,
        val item: BasketItem
    )

    /**
     * Sync result.
     */
    data class SyncResultWithUploads(
        val sync: HazeSyncService.SyncResult,
        val transactionsUploaded: Int = 0
    )
}

/**
 * For example, quantities 2 and -1 count as 3.
 */
internal fun journalItemQtyCount(items: List<BasketItem>): Int =
    items.sumOf { kotlin.math.abs(it.quantity) }.coerceAtLeast(0)

/** First 11 hex characters of a random UUID with the hyphens removed. */
internal fun generateSaleUuid(): String =
    UUID.randomUUID().toString().replace("-", "").take(11)

/**
 * Emits the repository's product and divider flow for the selected master, parent and leaf ids.
 */
private class FlatMapGroupDividers(private val model: ProductListViewModel) : FlowHandler<Any?, Any?> {  // ids: Triple<String, String, String> ->
    // Emit.
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // Unchecked cast of the id triple.
        val (level1Id, level2Id, level3Id) = value as Triple<String?, String?, String?>
        
        // Emit all.
        collector.emitAll(model.repository.getProductsWithGroupDividersFlow(level1Id, level2Id, level3Id))
    }
}

/** Lambda class for flatMapLatest operator */
private class FlatMapEnrichedGroups(private val model: ProductListViewModel) : FlowHandler<Any?, Any?> {  // groups: List<*> ->
    /**
     * Enriches the grid items.
     */
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // Cast.
        val groups = value as List<*>
        
        // Enriched on IO.
        collector.emitAll(flow { emit(model.enrichProductsWithGroupDividers(groups)) }.flowOn(Dispatchers.IO))
    }
}

/** Lambda class for flatMapLatest operator */
private class FlatMapParentGroups(private val model: ProductListViewModel) : FlowHandler<Any?, Any?> {  // parentId?: String ->
    /**
     * The value is the selected master id.
     */
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // Cast.
        val parentId = value as String?
        collector.emitAll(model.repository.getParentProductGroupsFlow(parentId))
    }
}

/** Lambda class for flatMapLatest operator */
private class FlatMapLeafGroups(private val model: ProductListViewModel) : FlowHandler<Any?, Any?> {  // leafParentId?: String ->
    /**
     * The value is the selected parent id.
     */
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // Cast.
        val parentId = value as String?
        collector.emitAll(model.repository.getLeafProductGroupsFlow(parentId))
    }
}

/** Lambda class for flatMapLatest operator */
private class FlatMapParentGroupsAgain(private val model: ProductListViewModel) : FlowHandler<Any?, Any?> {
    /**
     * Same as FlatMapParentGroups.
     */
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // Cast.
        val parentId = value as String?
        collector.emitAll(model.repository.getParentProductGroupsFlow(parentId))
    }
}

/** Lambda class for flatMapLatest operator */
private class FlatMapLeafGroupsAgain(private val model: ProductListViewModel) : FlowHandler<Any?, Any?> {
    /**
     * Same as FlatMapLeafGroups.
     */
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // Cast.
        val parentId = value as String?
        collector.emitAll(model.repository.getLeafProductGroupsFlow(parentId))
    }
}

/** Ignores the group lists; only signals that one of them changed. */
private class TabsRefreshTrigger : Function3<List<ProductGroup>, List<ProductGroup>, List<ProductGroup>, Unit> {
    /**
     * Returns Unit.
     */
    override operator fun invoke(first: List<ProductGroup>, second: List<ProductGroup>, third: List<ProductGroup>) {
    }
}

/**
 * Its five parameters receive, in order, the Unit from the inner combine, the master, parent and
 * leaf ids, and the product count; it returns Unit.
 */
private class ProductListViewModelTabsRefreshTrigger4 : suspend (Unit, String?, String?, String?, Int?) -> Unit
{
    // Ignored.
    override suspend fun invoke(
        unit: Unit,
        displayName: String?,
        message: String?,
        fix: String?,
        severity: Int?,
    ) {

    }
}

/**
 * Returns the current millis, so every change emits a new value.
 */
private class ProductListViewModelTabsRefreshTrigger5 : suspend (Unit, Long) -> Long {
    /**
     * Millis.
     */
    override suspend fun invoke(
        unit: Unit,
        l: Long,
    ): Long {
        // Millis.
        return System.currentTimeMillis()
    }
}

/**
 * Runs the transfer upload in the background.
 */
internal class ProductListViewModelUploadStoredSaleLineTransfer8(
    private val model: ProductListViewModel,
    private val sourceSsuuid: String,
    private val targetSsuuid: String,
    private val linesToRemoveFromSourceServer: List<BasketItem>,
    private val linesForTarget: List<BasketItem>,
) : suspend () -> Unit {
    /**
     * Upload.
     */
    override suspend fun invoke() {
        // Flushed.
        model.flushXferUpload(
            sourceSsuuid,
            targetSsuuid,
            linesToRemoveFromSourceServer,
            linesForTarget,
        )
    }
}

/**
 * From: `ProductListViewModel.syncGroups`
 */
private class SyncGroupsTask(
    private val baseUrl: String,
    private val token: String,
    private val tillId: String,
    private val model: ProductListViewModel,
    private val callback: (Boolean, String) -> Unit,
) {
    /**
     * Group sync.
     */
    suspend fun run() {
        // Errors go to the callback.
        try {
            // Config.
            val config = HazeSyncConfig(
                baseUrl = baseUrl,
                accessToken = token,
                tillId = tillId
            )
            
            // Client.
            val client = model.hazeSyncClient(config)
            // Service.
            val syncService = HazeSyncService(client, model.db, model.getApplication<Application>())
            // Sync.
            val result = syncService.syncGroups()
            
            // Error.
            if (result.error != null) {
                // Failure.
                callback(false, result.error)
            } else {
                // Success.
                callback(true, "${result.count} groups synced")
            }
        } catch (e: Exception) {
            // Failure.
            callback(false, e.message ?: "Sync failed")
        }
    }
}

/**
 * Selection key.
 */
private object ConfiguratorSelectionKeyFormatter : Function1<ConfiguratorSelection, CharSequence> {
    /**
     * Id, name, price and step.
     */
    override operator fun invoke(s: ConfiguratorSelection): CharSequence =
        "${s.productId}:${s.productName}:${s.price}:${s.stepName}"
}
