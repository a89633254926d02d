package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.configurator.cleanCatalogLabel
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Department
import com.veltevel.data.entities.DepartmentGroup
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.ui.keymap.KeyMapController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private val db: AppDatabase
    private val tillConfigStore: TillConfigStore
    private val tokenStore: SyncTokenStore

    val productCount: StateFlow<Int>

    val productCountLiveData: LiveData<Int>

    val tillConfigEpoch: LiveData<Long>

    val unprintedPrintJobCount: StateFlow<Int>

    val productsWithGroupDividers: LiveData<List<ProductListItemWithPriceAndQty>>

    val basketQtyByProductId: LiveData<Map<String, Int>>

    val basketQtyByProductVariantId: LiveData<Map<String, Int>>

    val keyMapController: KeyMapController

    val tabsRefreshTrigger: LiveData<Long>

    val departmentGroups: LiveData<List<DepartmentGroup>>

    val departments: LiveData<List<Department>>

    private val _syncResult = MutableStateFlow<SyncResultWithUploads?>(null)
    val syncResult: StateFlow<SyncResultWithUploads?> = _syncResult

    val pendingUploadCount: LiveData<Int>

    /**
     * The display starts at "0" so that onNumpadDigit replaces it with the first digit.
     */
    private val _openAmountDisplay = MutableStateFlow("0")
    /** Currently displayed value for open amount numpad. Starts at "0". */
    val openAmountDisplay: StateFlow<String> = _openAmountDisplay
    private val _transactionDescription = MutableStateFlow<String?>(null)
    /** Transaction description; null if unset. */
    val transactionDescription: StateFlow<String?> = _transactionDescription

    /** Cleaned catalog label of the cached configurator, or null if it or its name is missing. */
    suspend fun getConfiguratorCachedName(configuratorId: String?): String? = withContext(Dispatchers.IO) {
        db.productConfiguratorDao().getById(configuratorId)?.name?.let { cleanCatalogLabel(it) }
    }

    /** Parsed definition of the cached configurator, or null if it is missing. */
    suspend fun getConfiguratorDefinition(configuratorId: String?): JSONObject? = withContext(Dispatchers.IO) {
        // JSONObject throws JSONException when definitionJson is malformed, and the exception
        // reaches the caller.
        db.productConfiguratorDao().getById(configuratorId)?.let { JSONObject(it.definitionJson) }
    }

    /** With a table open, server lines plus pending lines not yet on the server; else the basket. */
    private fun basketLinesForQty(
        table: Pair<String, String>?,
        basket: List<BasketItem>,
        server: List<BasketItem>,
        pending: List<BasketItem>
    ): List<BasketItem> =
        if (table != null) server + pendingNotAlreadyOnServerJournal(server, pending) else basket

    private fun hazeSyncClient(config: HazeSyncConfig): HazeSyncApiClient =
        HazeSyncApiClient(config, getApplication<Application>())

    /**
     * These getters read the store on every access, so a changed till setting shows without
     * recreating the view model.
     */
    val splitBillsEnabled: Boolean get() = tillConfigStore.splitBillsEnabled
    val chargeToRoomEnabled: Boolean get() = tillConfigStore.chargeToRoomEnabled
    val payByLinkEnabled: Boolean get() = tillConfigStore.payByLinkEnabled

    fun clearSyncResult() { _syncResult.value = null }

    /** True when the sync token store is configured. */
    fun isSyncConfigured(): Boolean = tokenStore.isConfigured()

    /** Sets the transaction description; blank text clears it. */
    fun setTransactionDescription(text: String?) {
        // " tea " is stored as "tea", and whitespace-only text becomes null.
        _transactionDescription.value = text?.trim()?.takeIf { it.isNotBlank() }
    }

    /** Current transaction description, or null if unset. */
    fun currentTransactionDescription(): String? = _transactionDescription.value

    private fun clearTransactionDescription() {
        _transactionDescription.value = null
    }

    /** Appends a digit; a lone "0" is replaced unless a decimal point follows, input stops at 12 characters. */
    fun onNumpadDigit(digit: String) {
        val current = _openAmountDisplay.value
        // The lone "0" check runs before the length cap, so "0" then "5" gives "5" and "0" then
        // "." gives "0.".
        val newValue = if (current == "0" && digit != ".") digit
        else if (current.length >= 12) current
        else current + digit
        _openAmountDisplay.value = newValue
    }

    fun onNumpadDecimal() {
        val current = _openAmountDisplay.value
        if (!current.contains(".")) {
            // An empty display becomes "0." rather than a bare point.
            _openAmountDisplay.value = if (current.isEmpty()) "0." else current + "."
        }
    }

    fun onNumpadClear() {
        // Going back to "0" lets the next digit replace it instead of being appended.
        _openAmountDisplay.value = "0"
    }

    /** Value in the open amount numpad as Double (0.0 if empty/invalid). */
    fun getOpenAmountAsDouble(): Double = _openAmountDisplay.value.toDoubleOrNull() ?: 0.0

    /** Set open amount to a preset value; whole amounts are shown without decimals. */
    fun setOpenAmountQuick(pounds: Double) {
        // Whole amounts drop decimals: 5.0 shows "5" and 2.5 shows "2.50".
        _openAmountDisplay.value = if (pounds % 1.0 == 0.0) pounds.toInt().toString() else "%.2f".format(pounds)
    }

    fun clearProducts() {
        // Returns at once while the deletes run later on the IO dispatcher, selling variations
        // first and then products.
        viewModelScope.launch(Dispatchers.IO) {
            db.sellingVariationDao().deleteAll()
            db.productDao().deleteAll()
        }
    }

    fun clearGroups() {
        viewModelScope.launch(Dispatchers.IO) {
            db.productGroupDao().deleteAll()
        }
    }

}
