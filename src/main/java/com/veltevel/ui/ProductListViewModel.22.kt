package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltevel.data.api.TillConfigApi
import com.veltevel.data.api.TransactionLineFields
import com.veltevel.data.castlepay.CastlePayServiceHelper
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.readConfiguratorSelections
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.ElinaConfigStore
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.repositories.ProductRepository
import com.veltevel.data.sync.TillConfigPrinterSync
import com.veltevel.localapi.TillLocalTunnelSync
import com.veltevel.print.SunmiInnerPrinter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONArray

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ProductRepository(application)

    private val syncApi = SyncApi()

    private val tillConfigStore = TillConfigStore(application)

    private val tokenStore = SyncTokenStore(application)

    private val tillIdStore = TillIdStore(application)

    private val elinaConfigStore = ElinaConfigStore(application)

    fun syncTillConfig(callback: (Boolean, String) -> Unit) {
        val tillId = tillIdStore.getTillId()
        val baseUrl = tokenStore.getBaseUrl() ?: "https://pos.example"
        val token = tokenStore.getTokenOrDefault(baseUrl)
        // The till ID is checked before the token, so a till missing both reports the till ID.
        // syncGroups checks in the opposite order.
        if (tillId.isNullOrBlank()) {
            callback(false, "No till ID configured")
            return
        }
        if (token.isNullOrBlank()) {
            callback(false, "Sync not configured")
            return
        }
        // The callback runs on an IO thread, not the main thread, so callers must switch threads
        // before touching UI.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val app = getApplication<Application>()
                ComponentLogger.deleteTodayLog(app, ComponentLogger.Component.ConfigSync)
                ComponentLogger.log(app, ComponentLogger.Component.ConfigSync, "syncTillConfig: fetching tillId=$tillId")
                val tillConfigApi = TillConfigApi(baseUrl, token, app)
                val config = tillConfigApi.fetchConfig(tillId)
                ComponentLogger.log(
                    app,
                    ComponentLogger.Component.ConfigSync,
                    "syncTillConfig: success venue=${config.venueId} tillName=${config.tillName} printerRouting=${config.printerRouting.size}; ${TillConfigApi.configSyncSummaryForLog(config)}",
                )
                // This is applied first because the printer check and CastlePay start below both
                // take their settings from tillConfigStore.
                tillConfigStore.applyTillConfigFromFetch(app, config)
                if (tillConfigStore.shouldUseSunmiInnerPrinter()) {
                    SunmiInnerPrinter.bind(app)
                }
                reloadKeyMapsFromStore()
                CastlePayServiceHelper.startIfConfigured(app, tillConfigStore)
                TillLocalTunnelSync.applyFromTillConfig(app, config)
                // Restore Elina config if present
                config.elinaBaseUrl?.let { elinaConfigStore.setBaseUrl(it) }
                config.elinaUsername?.let { elinaConfigStore.setUsername(it) }
                config.elinaPassword?.let { elinaConfigStore.setPassword(it) }

                val venueId = config.venueId
                // With no venue, the assigned printer connection is cleared rather than left
                // pointing at an earlier venue's printer.
                if (venueId.isNullOrBlank()) {
                    tillConfigStore.setAssignedPrinterConnection(null)
                } else {
                    TillConfigPrinterSync.cachePrintersAndAssignedConnection(
                        app,
                        config,
                        baseUrl,
                        token,
                        tillId,
                        tillConfigStore,
                        "syncTillConfig",
                        inlinePrintersFresh = true,
                    )
                }
                // A membership refresh failure is swallowed, so it never fails the config sync.
                runCatching { refreshMembershipPlans() }
                // The epoch is bumped only after every store has been updated, so observers reload
                // against the complete new config.
                _tillConfigEpoch.value = System.currentTimeMillis()
                val display = TillConfigApi.configSyncSummaryForDisplay(config)
                val summary = if (display != null) "Till config synced — $display" else "Till config synced"
                callback(true, summary)
            } catch (e: Exception) {
                // Steps that finished before the exception stay applied. Only the reported result
                // is a failure.
                ComponentLogger.log(getApplication<Application>(), ComponentLogger.Component.ConfigSync, "syncTillConfig failed", e)
                callback(false, e.message ?: "Till config sync failed")
            }
        }
    }

    fun syncGroups(callback: (Boolean, String) -> Unit) {
        val baseUrl = tokenStore.getBaseUrl() ?: "https://pos.example"
        val token = tokenStore.getTokenOrDefault(baseUrl)
        val tillId = tillIdStore.getTillId()
        when {
            token.isNullOrBlank() -> callback(false, "Sync not configured")
            tillId.isNullOrBlank() -> callback(false, "No till ID – enter Till ID first")
            else -> viewModelScope.launch(Dispatchers.IO) {
                runCatching {
                    syncApi.syncGroups(baseUrl, token, tillId, repository)
                }.fold(
                    onSuccess = { callback(true, "Sync completed") },
                    onFailure = { callback(false, it.message ?: "Sync failed") }
                )
            }
        }
    }

    fun setSyncCredentials(baseUrl: String, token: String) {
        // A blank base URL falls back to the default host. The token is stored as given, blank
        // included.
        tokenStore.setBaseUrl(baseUrl.ifBlank { "https://pos.example" })
        tokenStore.setToken(token)
    }

    private val _products = MutableStateFlow<List<Product>>(emptyList())
    val products: StateFlow<List<Product>> = _products

    /** Section list – loaded when sections have been synced from till config. */
    val sections: StateFlow<List<com.veltevel.data.entities.Section>> =
        repository.sections.stateFlow(viewModelScope, emptyList())

    val masterGroups: StateFlow<List<ProductGroup>> =
        repository.masterGroups.stateFlow(viewModelScope, emptyList())

    private val _selectedMasterGroupId = MutableStateFlow<String?>(null)
    private val _selectedParentGroupId = MutableStateFlow<String?>(null)
    private val _selectedLeafGroupId = MutableStateFlow<String?>(null)

    val selectedMasterGroupId: StateFlow<String?> = _selectedMasterGroupId
    val selectedParentGroupId: StateFlow<String?> = _selectedParentGroupId
    val selectedLeafGroupId: StateFlow<String?> = _selectedLeafGroupId

    /** Selected section (Restaurant/Takeaway/Delivery context). Null until a section is chosen. */
    private val _selectedSectionId = MutableStateFlow<String?>(null)
    val selectedSectionId: StateFlow<String?> = _selectedSectionId

    /**
     * Sub-folder (payment folder / pay station) active in this section.
     *
     * - `null`           → no folders exist for the section (all products visible)
     * - `"__unassigned__"` → pre-folder mode, no tabs shown
     * - a real UUID       → only products in that folder's layout are visible
     *
     * Survives section switches — when returning to a section the last-selected folder is
     * remembered in [_sectionFolderMemory].
     */
    private val _selectedSubFolderId = MutableStateFlow<String?>(null)
    val selectedSubFolderId: StateFlow<String?> = _selectedSubFolderId

    /** Tracks the last-selected sub-folder per section so returning to a section restores it. */
    private val _sectionFolderMemory = mutableMapOf<String, String?>()

    /**
     * With no master selected the list is empty rather than every parent group.
     */
    val parentGroups: StateFlow<List<ProductGroup>> = _selectedMasterGroupId
        .map { masterId ->
            if (masterId == null) emptyList()
            else repository.getParentGroups(masterId)
        }
        .stateFlow(viewModelScope, emptyList())

    val leafGroups: StateFlow<List<ProductGroup>> = _selectedParentGroupId
        .map { parentId ->
            if (parentId == null) emptyList()
            else repository.getLeafGroups(parentId)
        }
        .stateFlow(viewModelScope, emptyList())

    val productsForLeaf: StateFlow<List<Product>> = _selectedLeafGroupId
        .map { leafId ->
            if (leafId == null) emptyList()
            else repository.getProductsForGroup(leafId).filter { it.isEnabled }
        }
        .stateFlow(viewModelScope, emptyList())

    /**
     * The product grid — updated reactively whenever section, sub-folder, group selection,
     * or the underlying products Flow changes.
     *
     * **Filter priority:**
     * 1. Leaf selected → just group membership
     * 2. Section + sub-folder both selected + folder is a real payment folder → layout slot
     *    membership *and* group membership
     *    (folder is any non-null folder ID that is NOT the "pre-folder" sentinel; group
     *    selection further refines the result when the operator taps a group pill)
     * 3. Section selected, no sub-folder / pre-folder mode → section membership + group
     * 4. No section, no sub-folder, no group → full live list
     * 5. No context but group selected → group membership from full list
     */
    val filteredProducts: StateFlow<List<Product>> =
        combine(
            repository.products,
            _selectedSectionId,
            _selectedSubFolderId,
            _selectedLeafGroupId,
            _selectedParentGroupId,
        ) { allProducts, sectionId, folderId, leafId, parentId ->
            // Leaf selected — group membership only
            if (leafId != null) {
                // A selected leaf wins over section and folder: membership is by group alone, so
                // enabled products from other sections can appear.
                allProducts.filter { it.id in repository.getProductIdsForGroup(leafId) && it.isEnabled }
            // Section-level "Pay later" folder — show all enabled products in the section
            } else if (sectionId != null && folderId == PayStationLayout.SECTION_LEVEL_FOLDER_ID) {
                allProducts.filter { it.sectionId == sectionId && it.isEnabled }
            // Real payment folder (folderId is a UUID, not the sentinel)
            } else if (sectionId != null && !folderId.isNullOrBlank()) {
                allProducts.filter { product ->
                    if (!product.isEnabled) return@filter false
                    if (leafId != null && product.id !in repository.getProductIdsForGroup(leafId)) return@filter false
                    if (leafId == null && parentId != null && product.id !in repository.getProductIdsForGroup(parentId)) return@filter false
                    repository.isProductInFolder(product.id, folderId)
                }
            // Section selected, no folder (or pre-folder mode)
            } else if (sectionId != null) {
                allProducts.filter { product ->
                    if (!product.isEnabled) return@filter false
                    if (product.sectionId != sectionId) return@filter false
                    if (leafId != null && product.id !in repository.getProductIdsForGroup(leafId)) return@filter false
                    if (leafId == null && parentId != null && product.id !in repository.getProductIdsForGroup(parentId)) return@filter false
                    true
                }
            // No section context
            } else if (leafId != null || parentId != null) {
                allProducts.filter { product ->
                    if (!product.isEnabled) return@filter false
                    when {
                        leafId != null   -> product.id in repository.getProductIdsForGroup(leafId)
                        parentId != null -> product.id in repository.getProductIdsForGroup(parentId)
                        else -> true
                    }
                }
            } else {
                // With no section, folder or group selected, the grid is the full enabled list.
                allProducts.filter { it.isEnabled }
            }
        }.stateFlow(viewModelScope, emptyList())

    val allProducts: StateFlow<List<Product>> =
        repository.products.stateFlow(viewModelScope, emptyList())

    /** All merchant products with the section they belong to — used in setup checklists. */
    val allProductsWithSection: Flow<List<ProductWithSection>> =
        repository.getAllProductsWithSection()

    fun startTunnelServerIfNeeded() {
        // No-op: the inner printer is bound on demand.
    }

    /** Called when user saves the Sunmi inner printer mode in settings — apply immediately. */
    fun applySunmiInnerPrinter() {
        val app = getApplication<Application>()
        if (tillConfigStore.shouldUseSunmiInnerPrinter()) {
            SunmiInnerPrinter.bind(app)
        }
    }

    /**
     * This releases the inner printer bound by syncTillConfig or applySunmiInnerPrinter.
     */
    override fun onCleared() {
        super.onCleared()
        SunmiInnerPrinter.unbind()
    }

    /**
     * Clearing parent and leaf stops lower levels from pointing at groups under a different
     * master.
     */
    fun setSelectedMasterGroup(masterId: String?) {
        _selectedMasterGroupId.value = masterId
        _selectedParentGroupId.value = null
        _selectedLeafGroupId.value = null
    }

    /**
     * Changing the parent clears the leaf, so the leaf always belongs to the current parent.
     */
    fun setSelectedParentGroup(parentId: String?) {
        _selectedParentGroupId.value = parentId
        _selectedLeafGroupId.value = null
    }

    fun setSelectedLeafGroup(leafId: String?) {
        _selectedLeafGroupId.value = leafId
    }

    fun resetToRoot() {
        _selectedMasterGroupId.value = null
        _selectedParentGroupId.value = null
        _selectedLeafGroupId.value = null
    }

    // ── Section / sub-folder selection ────────────────────────────────────────

    fun setSelectedSection(sectionId: String?) {
        // Section, groups and folder are three separate flows, so combine may briefly emit a grid
        // built from the new section with the old folder.
        _selectedSectionId.value = sectionId
        // Reset group selection when switching sections
        resetToRoot()
        // Restore the last-selected folder for this section, or use the section-level folder
        // so the "pay later"-only mode is the default when the operator first opens a section.
        _selectedSubFolderId.value = if (sectionId != null) {
            // getOrPut treats a key mapped to null as missing, so a remembered null folder is
            // replaced by the section-level folder on the next visit, and that default is stored
            // for later visits.
            _sectionFolderMemory.getOrPut(sectionId) {
                PayStationLayout.SECTION_LEVEL_FOLDER_ID
            }
        } else null
    }

    fun setSelectedSubFolder(folderId: String?) {
        _selectedSubFolderId.value = folderId
        // Persist the choice so switching back to this section restores the same folder
        val sectionId = _selectedSectionId.value
        // The choice is remembered only while a section is selected. With no section, it is kept
        // for the current view alone.
        if (sectionId != null) _sectionFolderMemory[sectionId] = folderId
        // Reset group browser so you start from the root group of the new folder
        resetToRoot()
    }

    /**
     * Returns true if this product appears in the section's main grid.
     *
     * Section-level folder (`__section_level__`) is excluded — products there must only be
     * accessible via the "Pay later" shortcut, never via the normal section grid.
     * `__unassigned__` is also excluded.
     * Real payment folders (UUIDs) are excluded — those products belong to specific menus.
     */
    private suspend fun isProductVisibleInSectionContext(
        product: Product,
        sectionId: String?,
        folderId: String?,
    ): Boolean {
        // Section-level folder → product is invisible in the normal section grid.
        // It should only ever appear via the "Pay later" shortcut, which uses a different path.
        if (folderId == PayStationLayout.SECTION_LEVEL_FOLDER_ID) return false
        // Real payment folder or no folder → invisible in the default section grid.
        // Real payment folders only surface products when an operator explicitly selects them.
        if (folderId != null) return false
        // No section context → all enabled products are visible
        if (sectionId == null) return true
        // Section mode: product must belong to this section
        return product.sectionId == sectionId
    }

    private var tableCounter = 1

    /**
     * Wall-clock millis when the current table was opened. Used to ignore stale events
     * left over from a previous table's lifecycle.
     */
    private val _tableOpenedAtMs = MutableStateFlow<Long?>(null)
    val tableOpenedAtMs: StateFlow<Long?> = _tableOpenedAtMs

    /**
     * CastlePay connection-config epoch — bumped only when the connection target or
     * credentials change so compose screens can collect the config without recomposing
     * on every unrelated pref save.
     */
    private val _castlePayConfigEpoch = MutableStateFlow(0L)
    val castlePayConfigEpoch: StateFlow<Long> = _castlePayConfigEpoch

    /** Wall-clock millis of the most recent tillConfig refresh (any source). */
    private val _tillConfigEpoch = MutableStateFlow(0L)
    val tillConfigEpoch: StateFlow<Long> = _tillConfigEpoch

    /**
     * The collector lives as long as viewModelScope, so every keymap change from the tunnel
     * reloads the maps until the ViewModel is cleared.
     */
    init {
        // Reload the active key maps whenever the local tunnel reports a keymap change.
        viewModelScope.launch {
            com.veltevel.localapi.TillLocalTunnel.keymapChanges.collect {
                reloadKeyMapsFromStore()
            }
        }
    }

    // Editable basket — users can add/remove items before finalising
    private val _basketItems = MutableStateFlow<List<BasketItem>>(emptyList())
    val basketItems: StateFlow<List<BasketItem>> = _basketItems

    /**
     * Current table identity (tableId, tableName). Set when user confirms startNewTable
     * and again when a split-bill chip is selected. Cleared on transaction clear.
     */
    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)
    val currentTable: StateFlow<Pair<String, String>?> = _currentTable

    val kdsPrintersForRouting: StateFlow<List<KitchenDestinationPrinter>> = combine(
        repository.getAllPrinters(),
        repository.getAllZones(),
        repository.getAllProductZones(),
    ) { printers, zones, pzLinks ->
        val zById = zones.associateBy { it.id }
        // Only kitchen printers are listed. A link to an unknown zone is dropped, and a zone
        // linked more than once appears more than once.
        printers.filter { it.isKitchen }.map { p ->
            KitchenDestinationPrinter(
                id = p.id,
                name = p.name,
                zoneLabels = pzLinks
                    .filter { it.printerId == p.id }
                    .mapNotNull { pz -> zById[pz.zoneId]?.name },
            )
        }
    }.stateFlow(viewModelScope, emptyList())

    /**
     * Only the table name, the second element of the pair, is exposed. It is null when no table is
     * open.
     */
    val currentTableName: StateFlow<String?> = _currentTable
        .map { it?.second }
        .stateFlow(viewModelScope, null)

    fun loadPastTransactionAsReturnIntoBasket(itemsJson: String): String? {
        // The return replaces the basket wholesale, so it is refused while a table is open to keep
        // that table's lines.
        if (_currentTable.value != null) {
            return "Finish or clear the current table before loading a return."
        }
        val lines = parseItemsJsonAsReturnLines(itemsJson)
            ?: return "Could not read transaction lines."
        if (lines.isEmpty()) {
            return "This transaction has no line items."
        }
        _basketItems.value = lines
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "RETURN_LOAD lines=${lines.size} total=${lines.sumOf { it.lineTotal }}",
        )
        return null
    }

    private fun parseItemsJsonAsReturnLines(itemsJson: String): List<BasketItem>? {
        return try {
            // Malformed JSON makes the whole call return null, which the caller reports as
            // unreadable. Bad entries only drop their own line. An empty array gives an empty
            // list, which is reported separately.
            val arr = JSONArray(itemsJson)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val productId = o.optString("product_id", "").trim().takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                val productName = o.optString("product_name", "Item").ifBlank { "Item" }
                val variationName = TransactionLineFields.variationLabel(o)
                val baseQty = o.optInt("quantity", 1)
                // Zero-quantity lines are dropped rather than loaded as empty return lines.
                if (baseQty == 0) return@mapNotNull null
                // The sign is forced negative whatever was stored, so a quantity of 3 or -3 both
                // load as -3 and an already-negative line still becomes a return rather than a
                // sale.
                val returnQty = -kotlin.math.abs(baseQty)
                BasketItem(
                    productId = productId,
                    productName = productName,
                    variationName = variationName,
                    unitPrice = o.optDouble("unit_price", 0.0),
                    taxRate = o.optDouble("tax_rate", 0.0),
                    quantity = returnQty,
                    discountAmount = o.optDouble("discount_amount", 0.0),
                    configuratorSelections = readConfiguratorSelections(o),
                    variantId = TransactionLineFields.variantId(o),
                    variationDisplayName = o.optString("variation_name", "").trim()
                        .takeIf { it.isNotEmpty() }
                        ?: variationName.takeIf { it.isNotEmpty() },
                    basketProductGroupId = o.optString("product_group_id", "").trim().takeIf { it.isNotEmpty() },
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Quick-add: finds the default variation and creates a basket item (no forced selection). */
    fun addToBasket(product: Product) {
        viewModelScope.launch {
            // With no default variation, nothing is added and no error is reported.
            val variation = repository.getDefaultVariation(product.id, locationResolutionContext()) ?: return@launch
            addToBasketWithVariation(product, variation)
        }
    }

}
