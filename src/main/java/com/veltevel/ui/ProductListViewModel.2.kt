package com.veltevel.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.veltevel.data.api.TillConfigApi
import com.veltevel.data.castlepay.CastlePayServiceHelper
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Department
import com.veltevel.data.entities.DepartmentGroup
import com.veltevel.data.entities.ProductGroup
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.membership.AttachedMember
import com.veltevel.data.membership.MembershipPlan
import com.veltevel.data.prefs.ElinaConfigStore
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TableSyncSinceStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.repositories.ProductRepository
import com.veltevel.data.repositories.TableServiceRepository
import com.veltevel.data.sync.TillConfigPrinterSync
import com.veltevel.data.vouchers.AppliedVoucher
import com.veltevel.localapi.TillLocalTunnelSync
import com.veltevel.print.SunmiInnerPrinter
import com.veltevel.ui.keymap.KeyMapController
import com.veltevel.ui.keymap.KeyMapLabelResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * View model for the product list and basket.
 */
class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getInstance(application)
    private val repository = ProductRepository(db)
    private val tillConfigStore = TillConfigStore(application)
    private val tokenStore = SyncTokenStore(application)
    private val tillIdStore = TillIdStore(application)
    private val staffSessionStore = StaffSessionStore(application)
    /**
     * Created on first access, together with tableRepo, which is its only user in this class.
     */
    private val tableSyncSinceStore by lazy { TableSyncSinceStore(application) }
    private val elinaConfigStore = ElinaConfigStore(application)

    /** Per-order price level override; starts with no override. */
    private val _orderPriceLevelOverride = MutableStateFlow(OrderPriceLevelOverride())

    /** True while the next completed sale should be recorded as a refund/return. */
    private val _returnModeNextSale = MutableStateFlow(false)
    val returnModeNextSale: StateFlow<Boolean> = _returnModeNextSale.asStateFlow()

    /** Member attached to the current sale, or null. */
    private val _attachedMember = MutableStateFlow<AttachedMember?>(null)
    val attachedMember: StateFlow<AttachedMember?> = _attachedMember.asStateFlow()

    /** Cached membership plans; refreshed at startup. */
    private var cachedMembershipPlans: List<MembershipPlan> = emptyList()

    /** Voucher applied to the current sale, or null. */
    private val _appliedVoucher = MutableStateFlow<AppliedVoucher?>(null)
    val appliedVoucher: StateFlow<AppliedVoucher?> = _appliedVoucher.asStateFlow()

    /** Selected master product group id; parent groups are loaded under it. */
    private val _selectedMasterGroupId = MutableStateFlow<String?>(null)
    val selectedMasterGroupId: StateFlow<String?> = _selectedMasterGroupId.asStateFlow()

    /** Active parent group; leaf groups are loaded under it. */
    private val _selectedParentGroupId = MutableStateFlow<String?>(null)
    val selectedParentGroupId: StateFlow<String?> = _selectedParentGroupId.asStateFlow()

    /** Active tab within the selected parent. */
    private val _selectedLeafGroupId = MutableStateFlow<String?>(null)
    val selectedLeafGroupId: StateFlow<String?> = _selectedLeafGroupId.asStateFlow()

    val masterProductGroups: LiveData<List<ProductGroup>> = repository.getMasterProductGroupsFlow().asLiveData()

    /** Parent groups under [selectedMasterGroupId]. */
    val parentProductGroupsForMaster: LiveData<List<ProductGroup>> = _selectedMasterGroupId.flatMapLatest { masterId ->
        if (masterId == null) flowOf(emptyList()) else repository.getParentProductGroupsForMasterFlow(masterId)
    }.asLiveData()

    /**
     * A null parent yields an empty list. flatMapLatest cancels the query for the previous parent
     * when the selection changes.
     */
    val leafProductGroupsForParent: LiveData<List<ProductGroup>> = _selectedParentGroupId.flatMapLatest { parentId ->
        if (parentId == null) flowOf(emptyList()) else repository.getLeafProductGroupsForParentFlow(parentId)
    }.asLiveData()

    /** Basket lines used when no table is open. */
    private val _basketItems = MutableStateFlow<List<BasketItem>>(emptyList())
    val basketItems: StateFlow<List<BasketItem>> = _basketItems.asStateFlow()

    /** Server-side lines of the open table. */
    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())

    /** Lines added to the open table that are not yet on the server. */
    private val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())

    /** Tab void lines awaiting the server. */
    private val _pendingTabVoids = MutableStateFlow<List<BasketItem>>(emptyList())

    /** Whether the table journal can be used; starts true. */
    private val _tableJournalReady = MutableStateFlow(true)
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
    val currentTable: StateFlow<Pair<String, String>?> = _currentTable.asStateFlow()

    /** [currentTable] as LiveData. */
    val currentTableLiveData: androidx.lifecycle.LiveData<Pair<String, String>?> = _currentTable.asLiveData()

    /** null = loading/unknown, non-null = current open-table bill total. */
    private val _currentTableTotal = MutableStateFlow<Double?>(null)
    val currentTableTotal: StateFlow<Double?> = _currentTableTotal.asStateFlow()

    /** Quantity for the next product add; starts at 1. */
    private val _pendingAddQuantity = MutableStateFlow(1)
    val pendingAddQuantity: StateFlow<Int> = _pendingAddQuantity.asStateFlow()

    /**
     * Built lazily, so the table service repository is only created when table features are used.
     */
    private val tableRepo by lazy {
        TableServiceRepository(getApplication(), tokenStore, tillIdStore, tableSyncSinceStore)
    }

    /** Table-split item selection mode. */
    private val _tableSplitItemMode = MutableStateFlow(false)
    val tableSplitItemMode: StateFlow<Boolean> = _tableSplitItemMode.asStateFlow()

    private val _tableSplitSelectedIndices = MutableStateFlow<Set<Int>>(emptySet())
    val tableSplitSelectedIndices: StateFlow<Set<Int>> = _tableSplitSelectedIndices.asStateFlow()

    /** Resolved split lines by basket index. */
    private val _tableSplitResolvedItems = MutableStateFlow<Map<Int, BasketItem>>(emptyMap())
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
            // Server lines are listed first with the pending flag false. Pending lines follow with
            // it true, after being passed through pendingNotAlreadyOnServerJournal.
            val pendingFiltered = pendingNotAlreadyOnServerJournal(server, pending)
            server.map { BasketDisplayItem(it, false) } +
                pendingFiltered.map { BasketDisplayItem(it, true) }
        } else {
            // With no open table, only the local basket is shown. Server and pending lists are
            // ignored even if they still hold lines.
            active.map { BasketDisplayItem(it, false) }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Starts at 1 rather than null. null means "no active products", and that must not be reported
     * before the DAO has delivered its first count.
     */
    private val _productCount = MutableStateFlow<Int?>(1)

    /**
     * Emits the number of active products; null when there are none.
     */
    val productCount: StateFlow<Int?> = _productCount.asStateFlow()

    /** [productCount] as LiveData. */
    val productCountLiveData: androidx.lifecycle.LiveData<Int?> = _productCount.asLiveData()

    /**
     * 0 means the init config attempt has not finished yet.
     */
    private val _tillConfigEpoch = MutableStateFlow(0L)

    /**
     * Emits after init's [TillConfigApi.fetchConfig] attempt completes (success, cached fallback, or failure).
     */
    val tillConfigEpoch: androidx.lifecycle.LiveData<Long> = _tillConfigEpoch.asLiveData()

    /** Count of unprinted kitchen print jobs; 0 when the count cannot be read. */
    val unprintedPrintJobCount: StateFlow<Int> = try {
        // The try only covers building the flow. An exception thrown later, while the flow is
        // collected, is not caught here.
        db.pendingKitchenPrintDao().getUnprintedCountFlow()
            .flowOn(Dispatchers.IO)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    } catch (_: Throwable) {
        // Fallback is a fixed 0 that never changes for the life of this view model.
        MutableStateFlow(0)
    }

    /**
     * Products for the selected master/parent/leaf groups, with the order price level override
     * and stock state applied.
     */
    private val productsWithGroupDividersEnrichedFlow: Flow<List<ProductListItemWithPriceAndQty>> = combine(
        _selectedMasterGroupId,
        _selectedParentGroupId,
        _selectedLeafGroupId
    ) { masterId, parentId, leafId ->
        Triple(masterId, parentId, leafId)
    }
        .distinctUntilChanged()
        .flatMapLatest { (masterId, parentId, leafId) ->
            if (masterId == null) repository.getAllActiveWithPrices()
            else repository.getAllActiveWithPrices(masterId, parentId, leafId)
        }
        .combine(_orderPriceLevelOverride) { productList, override ->
            if (override.repoId != null && override.override != null) {
                // Only the product whose repoId matches the override gets a forced price
                // calculation. Every other item passes through unchanged. The override applies
                // only when both repoId and override are non-null.
                productList.map { item ->
                    if (item.repoId == override.repoId) {
                        item.copy(priceCalculation = forceCalcForProduct(item, override.override))
                    } else {
                        item
                    }
                }
            } else {
                productList
            }
        }
        .flatMapLatest { products ->
            combine(
                staffSessionStore.staffAccessFlow,
                tillConfigStore.assignedStockCacheIdFlow
            ) { staffAccess, cacheId ->
                if (!cacheId.isNullOrBlank() && staffAccess != Entitlements.TILL_ONLY_ACCESS) {
                    // Low-stock ids are looked up only when a stock cache id is assigned and the
                    // staff member does not have till-only access.
                    db.ingredientStockDao().getLowStockRepoIdsForCacheFlow(cacheId)
                } else {
                    // An empty set marks every product as in stock, so till-only staff and tills
                    // without a cache never see out-of-stock tiles.
                    kotlinx.coroutines.flow.flowOf(emptySet())
                }
            }.flatMapLatest { it }.map { outOfStockRepoIds ->
                products.map { it.copy(isOutOfStock = it.repoId in outOfStockRepoIds) }
            }
        }

    /**
     * flowOn moves the Room queries and the price and stock mapping off the main thread. The
     * LiveData collects only while it is observed.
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
                // Lines whose variant id is null or blank after trimming are left out of this map.
                // They still count in basketQtyByProductId. Example: two lines of the same product
                // and variant with quantities 2 and 3 give 5 under one key.
                if (vid.isNullOrEmpty()) null
                else KeyMapLabelResolver.productVariantQtyKey(line.productId, vid) to line
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, lines) -> lines.sumOf { it.quantity } }
    }.flowOn(Dispatchers.Default).asLiveData()

    /** Revision combined into [tabsRefreshTrigger] so tabs refresh when key maps change. */
    private val _keyMapRevision = MutableStateFlow(0L)

    /**
     * Not tied to any flow. Changes to key maps reach the tabs only through _keyMapRevision.
     */
    private val keyMapController = KeyMapController()

    /**
     * Re-emits when the tab group lists, the group selection, the product count or the key map revision change.
     */
    val tabsRefreshTrigger = combine(
        combine(
            combine(
                repository.getMasterProductGroupsFlow(),
                _selectedMasterGroupId.flatMapLatest { masterId ->
                    if (masterId == null) kotlinx.coroutines.flow.flowOf(emptyList())
                    else repository.getParentProductGroupsForMasterFlow(masterId)
                },
                _selectedParentGroupId.flatMapLatest { parentId ->
                    if (parentId == null) kotlinx.coroutines.flow.flowOf(emptyList())
                    else repository.getLeafProductGroupsForParentFlow(parentId)
                }
            ) { masters, parents, leaves -> Triple(masters, parents, leaves) },
            _selectedMasterGroupId,
            _selectedParentGroupId,
            _selectedLeafGroupId,
            productCount
        ) { groups, masterId, parentId, leafId, _ -> groups to Triple(masterId, parentId, leafId) },
        _keyMapRevision
    ) { (groups, selection), _ -> Triple(groups.first, groups.second, selection) }
        .flowOn(Dispatchers.Default)
        .asLiveData()

    val departmentGroups: LiveData<List<DepartmentGroup>> = repository.getDepartmentGroupsFlow().asLiveData()
    val departments: LiveData<List<Department>> = repository.getDepartmentsFlow().asLiveData()

    /** Latest sync result; null until a sync has run. */
    private val _syncResult = MutableStateFlow<SyncResultWithUploads?>(null)
    val syncResult: StateFlow<SyncResultWithUploads?> = _syncResult.asStateFlow()

    /** Number of transactions awaiting upload to the server. */
    val pendingUploadCount: androidx.lifecycle.LiveData<Int> =
        db.transactionDao().getPendingUploadCountFlow().flowOn(Dispatchers.IO).asLiveData()

    /** Open amount display string for the Open Amount func. */
    private val _openAmountDisplay = MutableStateFlow("0")
    val openAmountDisplay: StateFlow<String> = _openAmountDisplay.asStateFlow()

    /** Optional description for the current transaction. */
    private val _transactionDescription = MutableStateFlow<String?>(null)
    val transactionDescription: StateFlow<String?> = _transactionDescription.asStateFlow()

    init {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                try {
                    val tillId = tillIdStore.getTillId()
                    // If no base URL is stored, a built-in default is used, and the token is
                    // looked up for that same URL.
                    val baseUrl = tokenStore.getBaseUrl() ?: "https://api.till.example"
                    val token = tokenStore.getTokenOrDefault(baseUrl)
                    // The fetch needs both a till id and a token. If either is missing, no request
                    // is made and the assigned printer connection is cleared.
                    if (!tillId.isNullOrBlank() && !token.isNullOrBlank()) {
                        try {
                            ComponentLogger.log(getApplication(), ComponentLogger.Component.ConfigSync, "init: fetching till config tillId=$tillId")
                            val config = TillConfigApi(baseUrl, token, getApplication()).fetchConfig(tillId)
                            ComponentLogger.log(
                                getApplication(),
                                ComponentLogger.Component.ConfigSync,
                                "init: config success venue=${config.venueId} tillName=${config.tillName} printerRouting=${config.printerRouting.size}; ${TillConfigApi.configSyncSummaryForLog(config)}",
                            )
                            // The fetched config is written to the store first. The Sunmi check,
                            // key map reload and CastlePay start below read the store, so moving
                            // them above this line would make them act on the previous config.
                            tillConfigStore.applyTillConfigFromFetch(getApplication(), config)
                            if (tillConfigStore.shouldUseSunmiInnerPrinter()) {
                                SunmiInnerPrinter.bind(getApplication())
                            }
                            reloadKeyMapsFromStore()
                            CastlePayServiceHelper.startIfConfigured(getApplication(), tillConfigStore)
                            TillLocalTunnelSync.applyFromTillConfig(getApplication(), config)
                            // Each field overwrites the stored value only when the config supplies
                            // it. A null leaves the previously stored value in place.
                            config.elinaBaseUrl?.let { elinaConfigStore.setBaseUrl(it) }
                            config.elinaUsername?.let { elinaConfigStore.setUsername(it) }
                            config.elinaPassword?.let { elinaConfigStore.setPassword(it) }
                            val venueId = config.venueId
                            // Printers are cached only when the config carries a venue id.
                            // Otherwise the assigned printer connection is cleared.
                            if (!venueId.isNullOrBlank()) {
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
                                tillConfigStore.setAssignedPrinterConnection(null)
                            }
                            // Refresh the membership plan cache; failures are ignored.
                            try { refreshMembershipPlans() } catch (_: Throwable) {}
                        } catch (e: Exception) {
                            // On a failed fetch, the assigned printer connection is left as it
                            // was, unlike the missing-credentials path, which clears it. The till
                            // keeps printing with the previously saved setup.
                            ComponentLogger.log(getApplication(), ComponentLogger.Component.ConfigSync, "init: config fetch failed, using cached", e)
                            // Previously saved till config stays in use.
                        }
                    } else {
                        tillConfigStore.setAssignedPrinterConnection(null)
                    }
                } catch (_: Exception) {
                    // Ignored; the epoch is still bumped below.
                }
            } finally {
                // Runs in finally, so the epoch is bumped after every fetch attempt: success,
                // cached fallback, missing credentials or an exception. A wall-clock value always
                // differs from the initial 0, and StateFlow only emits values that differ from the
                // current one, so observers see each completed attempt.
                _tillConfigEpoch.value = System.currentTimeMillis()
            }
        }
        // Seeding runs in its own coroutine, in parallel with the config fetch. A failure is only
        // logged and does not affect the epoch.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.seedIfEmpty()
            } catch (e: Exception) {
                Log.e("ProductListViewModel", "Init failed", e)
            }
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Collects for the whole life of viewModelScope. A count of 0 is mapped to null,
            // matching the contract of productCount.
            db.productDao().getActiveCountFlow().collect { count ->
                _productCount.value = if (count > 0) count else null
            }
        }
        // Runs synchronously during construction, so stored key maps are available before the
        // fetch finishes. The fetch path reloads them again once the new config is applied.
        reloadKeyMapsFromStore()
    }

}
