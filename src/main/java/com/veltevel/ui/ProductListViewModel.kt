package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Department
import com.veltevel.data.entities.DepartmentGroup
import com.veltevel.data.entities.ProductGroup
import com.veltevel.data.membership.AttachedMember
import com.veltevel.data.membership.MembershipPlan
import com.veltevel.data.prefs.ElinaConfigStore
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.repositories.ProductRepository
import com.veltevel.data.vouchers.AppliedVoucher
import com.veltevel.postsale.PendingSaleRecord
import com.veltevel.ui.keymap.KeyMapController
import kotlin.Pair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * State lives in private mutable flows, each with a read-only view beside it. A StateFlow only
 * emits when the new value differs by equals(), so setting an equal value does not notify
 * collectors.
 */
class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    internal val db = AppDatabase.getInstance(application)
    internal val tillConfigStore = TillConfigStore(application)
    /**
     * Reading any lateinit property before it is assigned throws
     * UninitializedPropertyAccessException. Assignment has to happen before first use.
     */
    internal lateinit var repository: ProductRepository
    private var cachedMembershipPlans: List<MembershipPlan>? = null
    private var memberAppliedDiscountPercent: Double? = null
    private var memberAppliedPriceLevelId: String? = null
    private var tableTabDiscountPercent: Double? = null
    private lateinit var _attachedMember: MutableStateFlow<AttachedMember?>
    private lateinit var attachedMember: StateFlow<AttachedMember?>
    private lateinit var _returnModeNextSale: MutableStateFlow<Boolean>
    private lateinit var returnModeNextSale: StateFlow<Boolean>
    private lateinit var _orderPriceLevelOverride: MutableStateFlow<OrderPriceLevelOverride?>
    @Volatile
    private var stagedSale: PendingSaleRecord? = null
    @Volatile
    private var stagedPhoneForCommit: String? = null
    @Volatile
    private var recalledHeldSaleId: String? = null
    private var pendingHoistedFromBasket: Boolean = false
    private var pendingTableSplitPay: PendingTableSplitPay? = null

    private val elinaConfigStore = ElinaConfigStore(application)

    /**
     * Stays null until a sequence number has been stored.
     */
    @Volatile private var lastJournalSequenceNumber: Long? = null
    private val _appliedVoucher = MutableStateFlow<AppliedVoucher?>(null)
    private val appliedVoucher: StateFlow<AppliedVoucher?> = _appliedVoucher

    /**
     * Built on first access, not at construction. Kotlin's default lazy is synchronized, so only
     * one instance is created even if several threads reach it at once.
     */
    private val tableSyncSinceStore by lazy { com.veltevel.data.prefs.TableSyncSinceStore(getApplication<Application>()) }

    private val _tableJournalReady = MutableStateFlow(false)
    private val tableJournalReady: StateFlow<Boolean> = _tableJournalReady

    private val _deviceOnline = MutableStateFlow(false)

    private val _syncApiReachable = MutableStateFlow(false)

    private val _tableOpenNetworkUncertain = MutableStateFlow(false)
    private lateinit var syncNetworkWarningVisible: StateFlow<Boolean>

    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)
    private val currentTable: StateFlow<Pair<String, String>?> = _currentTable.asStateFlow()
    /**
     * asLiveData collects only while the LiveData has active observers. A new observer first gets
     * the StateFlow's current value.
     */
    private val currentTableLiveData: LiveData<Pair<String, String>?> = currentTable.asLiveData()
    private val _currentTableTotal = MutableStateFlow(0.0)
    private val currentTableTotal: StateFlow<Double> = _currentTableTotal.asStateFlow()

    private var pendingTabAbandonSnapshot: List<BasketItem>? = null

    /**
     * A StateFlow drops equal values, so a counter bump lets a change be signalled even when
     * nothing else differs.
     */
    private val _keyMapRevision = MutableStateFlow(0L)

    private val _pendingAddQuantity = MutableStateFlow(1)
    private val pendingAddQuantity: StateFlow<Int> = _pendingAddQuantity

    private var walkInBasketAbandonSnapshot: List<BasketItem>? = null
    private lateinit var tokenStore: SyncTokenStore
    private lateinit var tillIdStore: TillIdStore
    private lateinit var staffSessionStore: StaffSessionStore

    /**
     * Internal, so other classes in the module can write the basket directly. Replacing the list
     * with an equal list does not re-emit.
     */
    internal val _basketItems = MutableStateFlow<List<BasketItem>>(emptyList())
    private val basketItems: StateFlow<List<BasketItem>> = _basketItems.asStateFlow()
    internal val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())

    private var tableJournalLoadedSsuuid: String? = null
    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())
    private val _pendingTabVoids = MutableStateFlow<List<BasketItem>>(emptyList())
    private val _tableSplitItemMode = MutableStateFlow(false)
    private val tableSplitItemMode: StateFlow<Boolean> = _tableSplitItemMode.asStateFlow()
    /**
     * A Set, so selecting the same index twice leaves it selected once.
     */
    private val _tableSplitSelectedIndices = MutableStateFlow<Set<Int>>(emptySet())
    private val tableSplitSelectedIndices: StateFlow<Set<Int>> = _tableSplitSelectedIndices.asStateFlow()
    // Serialises split-item payments for the current table.
    private val tableSplitPayMutex = Mutex()
    /**
     * mutableSetOf keeps insertion order, and adding a name already present has no effect. The set
     * is not wrapped for concurrent access.
     */
    private val reservedSplitChildNames = mutableSetOf<String>()
    private val _tableSplitResolvedItems = MutableStateFlow<Map<Int, BasketItem>>(emptyMap())
    private val tableSplitResolvedItems: StateFlow<Map<Int, BasketItem>> = _tableSplitResolvedItems.asStateFlow()


    private lateinit var basketDisplayItems: StateFlow<List<BasketDisplayItem>>

    internal val _productCount = MutableStateFlow(0)
    private val productCount: StateFlow<Int> = _productCount.asStateFlow()
    private val productCountLiveData: LiveData<Int> = productCount.asLiveData()
    /**
     * Bumping the epoch emits even when the new config equals the old one, because the value
     * itself always changes.
     */
    private val _tillConfigEpoch = MutableStateFlow(0L)
    private val tillConfigEpoch: LiveData<Long> = _tillConfigEpoch.asLiveData()
    private lateinit var unprintedPrintJobCount: StateFlow<Int>

    // ── Product List ──────────────────────────────────────────────────────────
    private lateinit var productsWithGroupDividers: LiveData<List<ProductListItemWithPriceAndQty>>
    private lateinit var productsWithGroupDividersEnrichedFlow: Flow<List<ProductListItemWithPriceAndQty>>
    private lateinit var basketQtyByProductId: LiveData<Map<String, Int>>
    private lateinit var basketQtyByProductVariantId: LiveData<Map<String, Int>>

    private val _selectedMasterGroupId = MutableStateFlow<String?>(null)
    private val selectedMasterGroupId: StateFlow<String?> = _selectedMasterGroupId.asStateFlow()
    private val _selectedParentGroupId = MutableStateFlow<String?>(null)
    private val selectedParentGroupId: StateFlow<String?> = _selectedParentGroupId.asStateFlow()
    private val _selectedLeafGroupId = MutableStateFlow<String?>(null)
    private val selectedLeafGroupId: StateFlow<String?> = _selectedLeafGroupId.asStateFlow()
    private lateinit var masterProductGroups: LiveData<List<ProductGroup>>
    private lateinit var parentProductGroupsForMaster: LiveData<List<ProductGroup>>
    private lateinit var leafProductGroupsForParent: LiveData<List<ProductGroup>>

    private lateinit var tabsRefreshTrigger: LiveData<Long>
    private lateinit var keyMapController: KeyMapController

    private lateinit var departmentGroups: LiveData<List<DepartmentGroup>>

    private lateinit var departments: LiveData<List<Department>>
    /**
     * Created on first use, after the Application is available through getApplication.
     */
    private val tableRepo by lazy { TableRepository(getApplication<Application>()) }

    // ── Sync
    private lateinit var _syncResult: MutableStateFlow<SyncResultWithUploads?>
    private lateinit var syncResult: StateFlow<SyncResultWithUploads?>
    private lateinit var pendingUploadCount: LiveData<Int>

    private lateinit var _openAmountDisplay: MutableStateFlow<String?>
    private lateinit var openAmountDisplay: StateFlow<String?>
    private lateinit var _transactionDescription: MutableStateFlow<String?>
    private lateinit var transactionDescription: StateFlow<String?>
}
