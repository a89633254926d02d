package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.ProductGroup
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TillToast
import com.veltevel.data.membership.Member
import com.veltevel.data.membership.MembershipPlan
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.repositories.ProductRepository
import com.veltevel.data.sync.PriceLevelRef
import com.veltevel.data.sync.ProductLocationResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import java.util.Locale

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private val productGroupDao = AppDatabase.getDatabase(application).productGroupDao()
    private val productDao = AppDatabase.getDatabase(application).productDao()
    private val repository = ProductRepository(productDao, productGroupDao)
    private val tillConfigStore = TillConfigStore(application)

    private var memberAppliedDiscountPercent: Double? = null
    private var tableJournalLoadedSsuuid: String? = null
    private var tableTabDiscountPercent: Double? = null
    private val _orderPriceLevelOverride = MutableStateFlow(OrderPriceLevelOverride())

    private var cachedMembershipPlans: List<MembershipPlan> = emptyList()

    // Selected group filters
    private val _selectedMasterGroupId = MutableStateFlow("")
    val selectedMasterGroupId: StateFlow<String> = _selectedMasterGroupId

    private val _selectedParentGroupId = MutableStateFlow("")
    val selectedParentGroupId: StateFlow<String> = _selectedParentGroupId

    private val _selectedLeafGroupId = MutableStateFlow("")
    val selectedLeafGroupId: StateFlow<String> = _selectedLeafGroupId

    // Product groups hierarchy
    val masterProductGroups: LiveData<List<ProductGroup>> = repository.masterGroups
    
    /**
     * flatMapLatest drops the previous child-group query when the master selection changes. An
     * empty ID means no selection and gives an empty list.
     */
    val parentProductGroupsForMaster: LiveData<List<ProductGroup>> = _selectedMasterGroupId
        .flatMapLatest { masterId ->
            if (masterId.isEmpty()) {
                flowOf(emptyList())
            } else {
                repository.getChildGroups(masterId).asFlow()
            }
        }
        .asLiveData()

    val leafProductGroupsForParent: LiveData<List<ProductGroup>> = _selectedParentGroupId
        .flatMapLatest { parentId ->
            if (parentId.isEmpty()) {
                flowOf(emptyList())
            } else {
                repository.getChildGroups(parentId).asFlow()
            }
        }
        .asLiveData()

    private val _basketItems = MutableStateFlow<List<BasketItem>>(emptyList())
    val basketItems: StateFlow<List<BasketItem>> = _basketItems

    private val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())

    // ── Table / Party ────────────────────────────────────────────────────────
    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)
    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())
    private val _pendingTabVoids = MutableStateFlow<List<BasketItem>>(emptyList())
    private val _tableJournalReady = MutableStateFlow(false)
    val tableJournalReady: StateFlow<Boolean> = _tableJournalReady
    private val _returnModeNextSale = MutableStateFlow(false)

    /** Member's own price level: a valid venue level ID first, else the level name. */
    private fun resolveMemberPriceLevelOverride(member: Member): MemberPriceLevelOverride? {
        // An ID is only used if the resolver accepts its format. An invalid ID falls through to
        // the name lookup.
        val priceLevelId = member.priceLevelId?.takeIf { ProductLocationResolver.isValidPriceLevelId(it) }
        if (priceLevelId != null) {
            tillConfigStore.findVenuePriceLevelById(priceLevelId)?.let {
                return MemberPriceLevelOverride(it.id, it.name)
            }
            val levelName = member.priceLevel?.trim()?.takeIf { it.isNotEmpty() }
            // The ID is valid but not in the venue config, so it is kept. The name falls back to
            // the ID itself when the member has no level name.
            return MemberPriceLevelOverride(priceLevelId, levelName ?: priceLevelId)
        }
        val levelName = member.priceLevel?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        tillConfigStore.findVenuePriceLevelByName(levelName)?.let {
            return MemberPriceLevelOverride(it.id, it.name)
        }
        // The name matched no venue level, so the override carries the name with no ID.
        return MemberPriceLevelOverride(null, levelName)
    }

    /** Plan by ID, else by name (case-insensitive). */
    private fun resolveMembershipPlanForMember(member: Member): MembershipPlan? {
        // An ID match wins. If the ID is set but no cached plan has it, the name is tried next.
        member.membershipPlanId?.let { planId ->
            cachedMembershipPlans.firstOrNull { it.id == planId }?.let { return it }
        }
        val planName = member.planName ?: return null
        return cachedMembershipPlans.firstOrNull { it.name.equals(planName, ignoreCase = true) }
    }

    private fun resolveMemberPlanPriceLevelOverride(plan: MembershipPlan): MemberPriceLevelOverride? {
        val levelName = plan.priceLevel?.trim()?.takeIf { it.isNotEmpty() }
        val priceLevelId = plan.priceLevelId?.takeIf { ProductLocationResolver.isValidPriceLevelId(it) }
        if (priceLevelId != null) {
            tillConfigStore.findVenuePriceLevelById(priceLevelId)?.let {
                return MemberPriceLevelOverride(it.id, it.name)
            }
            // Unlike the member path, an unknown ID with no level name yields no override at all.
            if (levelName != null) return MemberPriceLevelOverride(priceLevelId, levelName)
        }
        if (levelName == null) return null
        tillConfigStore.findVenuePriceLevelByName(levelName)?.let {
            return MemberPriceLevelOverride(it.id, it.name)
        }
        return MemberPriceLevelOverride(null, levelName)
    }

    private fun reapplyStoredPercentageDiscountToAllLines() {
        // The member discount wins over the table tab discount; with neither stored, nothing is
        // reapplied.
        val percent = memberAppliedDiscountPercent ?: tableTabDiscountPercent ?: return
        // A zero or negative stored percent leaves the lines untouched rather than writing a zero
        // discount.
        if (percent <= 0.0) return
        applyDiscountToBasket(percent, true)
    }

    private fun reapplyMemberDiscountAfterBasketChange() {
        // With a table open, the stored percent goes only to the pending lines. Without a table,
        // it is reapplied to every basket line.
        if (_currentTable.value != null) {
            applyStoredTablePercentToPendingIfNeeded()
        } else {
            reapplyStoredPercentageDiscountToAllLines()
        }
    }

    private fun clearAllBasketDiscounts() {
        if (_currentTable.value != null) {
            // In table mode, both server and pending lines are reset and the tab percent is
            // forgotten. The member percent is not cleared here.
            _serverTableItems.value = _serverTableItems.value.map { it.copy(discountPercent = 0.0) }
            _pendingItems.value = _pendingItems.value.map { it.copy(discountPercent = 0.0) }
            tableTabDiscountPercent = null
        } else {
            _basketItems.value = _basketItems.value.map { it.copy(discountPercent = 0.0) }
        }
    }

    fun isReturnModeEnabled(): Boolean = _returnModeNextSale.value

    fun setReturnModeEnabled(enabled: Boolean) {
        _returnModeNextSale.value = enabled
    }

    /**
     * Returns the new state, so callers needn't read it back.
     */
    fun toggleReturnModeEnabled(): Boolean {
        _returnModeNextSale.value = !_returnModeNextSale.value
        return _returnModeNextSale.value
    }

    /** True when this product cannot be sold at the venue's current default price level. */
    fun isProductUnavailableAtCurrentPriceLevel(product: Product): Boolean {
        // While the venue price level master is inactive, every product counts as available.
        if (!ProductLocationResolver.venuePriceLevelMasterActive(tillConfigStore)) return false
        val context = locationResolutionContext()
        // This blocks the calling thread until the variations for this one product are loaded.
        val variations = runBlocking(Dispatchers.IO) {
            repository.getVariationsGroupedByProductIds(listOf(product.id))[product.id] ?: emptyList()
        }
        return ProductLocationResolver.isUnavailableAtEffectivePriceLevel(
            product,
            context,
            variations
        )
    }

    private fun toastUnavailableAtCurrentPriceLevel() {
        val ctx = getApplication<Application>()
        val levelName = locationResolutionContext().defaultPriceLevel?.trim().orEmpty()
        com.veltevel.data.log.TillToast.show(
            ctx,
            ctx.getString(com.veltevel.R.string.manager_price_level_unavailable, levelName),
            android.widget.Toast.LENGTH_LONG
        )
    }

    /** Manager sheet: synced venue master, else names/IDs on products (legacy). */
    suspend fun collectVenuePriceLevelsForPicker(): List<PriceLevelRef> {
        // The stale override is dropped first, so the picker and the current override agree.
        reconcileStaleOrderPriceLevelOverride()
        val venuePriceLevels = tillConfigStore.getVenuePriceLevels()
        if (venuePriceLevels.isNotEmpty()) {
            ComponentLogger.log(
                getApplication<Application>(),
                ComponentLogger.Component.ConfigSync,
                "priceLevelPicker: using venue master (" + venuePriceLevels.size + ") " +
                    venuePriceLevels.joinToString { "${it.id}=${it.name}" }
            )
            return venuePriceLevels
        }
        // Catalog-default names map to the venue's default level; unresolved ones are skipped.
        val productLevelNames = repository.collectDistinctPriceLevelNames().mapNotNull { levelName ->
            if (ProductLocationResolver.isCatalogDefaultPriceLevelName(levelName)) {
                // Catalog-default names map to the venue default level's name. If that can't be
                // resolved, mapNotNull drops the entry.
                ProductLocationResolver.resolveCatalogDefaultVenueLevel(
                    tillConfigStore.getVenuePriceLevels(),
                    tillConfigStore.defaultPriceLevel
                )?.name
            } else {
                levelName
            }
        }.distinct()
        // With venue levels disabled, every entry carries an empty ID and is matched by name only.
        val levels = if (!tillConfigStore.venuePriceLevelsEnabled) {
            productLevelNames.map { PriceLevelRef("", it) }
        } else {
            // A venue match supplies the real ID. Otherwise the name is kept with an empty ID,
            // except catalog-default names, which are dropped.
            productLevelNames.mapNotNull { levelName ->
                tillConfigStore.findVenuePriceLevelByName(levelName)
                    ?: levelName.takeUnless { ProductLocationResolver.isCatalogDefaultPriceLevelName(it) }
                        ?.let { PriceLevelRef("", it) }
            }.distinctBy { it.name.lowercase(Locale.ROOT) }
        }
        ComponentLogger.log(
            getApplication<Application>(),
            ComponentLogger.Component.ConfigSync,
            "priceLevelPicker: venue master empty; products=" + productLevelNames.size +
                " showing=" + levels.size + " enabled=" + tillConfigStore.venuePriceLevelsEnabled
        )
        return levels
    }

    /** Drops an order price level override that no longer resolves against the till config. */
    private fun reconcileStaleOrderPriceLevelOverride() {
        if (!_orderPriceLevelOverride.value.isSet) return
        if (ProductLocationResolver.resolveOrderPriceLevel(
                tillConfigStore,
                _orderPriceLevelOverride.value.id,
                _orderPriceLevelOverride.value.name
            ) != null
        ) return
        // The values are captured before clearing, so the log reports what was dropped.
        val id = _orderPriceLevelOverride.value.id
        val name = _orderPriceLevelOverride.value.name
        setOrderPriceLevelOverride(null, null)
        ComponentLogger.log(
            getApplication<Application>(),
            ComponentLogger.Component.ConfigSync,
            "priceLevelOverride cleared (stale) id=" + (id ?: "(none)") + " name=" + (name ?: "(none)") +
                " tillDefault=" + (tillConfigStore.defaultPriceLevel ?: "(none)")
        )
    }

    /**
     * With no table open, the journal is always treated as ready.
     */
    fun isTableJournalReady(): Boolean =
        _currentTable.value == null || _tableJournalReady.value

    fun isTableJournalSyncedForSave(): Boolean {
        // Saving needs the loaded journal to belong to the current table's first value. With no
        // table, nothing blocks the save.
        val tableSsuuid = _currentTable.value?.first ?: return true
        return tableJournalLoadedSsuuid == tableSsuuid
    }

    /**
     * Only pending additions or pending voids count as unsaved. Lines already on the server do
     * not.
     */
    fun hasUnsavedTableJournalChanges(): Boolean =
        _currentTable.value != null &&
            (_pendingItems.value.isNotEmpty() || _pendingTabVoids.value.isNotEmpty())
}
