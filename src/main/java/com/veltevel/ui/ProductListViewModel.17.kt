package com.veltevel.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.network.SyncConnectivity
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.repositories.ProductRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    internal val tillConfigStore = TillConfigStore(application)
    private val _tableOpenNetworkUncertain = MutableStateFlow(false)
    internal val db = AppDatabase.getDatabase(application)
    internal val repository = ProductRepository(application)
    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)
    private val tokenStore = SyncTokenStore(application)
    private val tillIdStore = TillIdStore(application)
    private var tableJournalLoadedSsuuid: String? = null
    private val _tableJournalReady = MutableStateFlow(false)

    private suspend fun refreshOpenTabFromServer(
        ssuuid: String,
        reconcileSummary: Boolean,
        traceLoadFromServer: Boolean,
        flushPendingFirst: Boolean = true,
    ): TableJournalLoadResult = withContext(Dispatchers.IO) {
        // A stored sale with settlements is treated as closed before any network call, so no token
        // or connectivity is needed to reject it.
        if (db.transactionDao().countSettlementsForStoredSale(ssuuid) > 0) {
            return@withContext finishTableNotOpen(ssuuid)
        }

        val venueId = tillConfigStore.getVenueId()?.trim().orEmpty()
        // Without a venue id the cache is not consulted and cachedQty stays null.
        val cachedQty =
            if (venueId.isNotEmpty()) getTableRepo().getCachedItemQtyCount(venueId, ssuuid) else null

        val baseUrl = tokenStore.getBaseUrl() ?: "https://pos-sync.example"
        val token = tokenStore.getTokenOrDefault(baseUrl)
        val tillId = tillIdStore.getTillId()
        // Missing credentials are not an error: the table opens offline from cached state instead
        // of failing.
        if (token.isNullOrBlank() || tillId.isNullOrBlank()) {
            return@withContext completeOfflineTableOpen(ssuuid, cachedQty)
        }

        try {
            // When enabled, pending uploads are sent before the fetch, and a failure here lands in
            // the same catch as a failed fetch.
            if (flushPendingFirst) {
                uploadPendingTransactionsBatch()
            }
            val client = hazeSyncClient(HazeSyncConfig(baseUrl, token, tillId))
            val storedSale = client.fetchStoredSaleBySsuuid(ssuuid)
            // A null sale still means the server answered, so the API is marked reachable even
            // though the table is not open.
            if (storedSale == null) {
                markSyncApiReachable(true)
                return@withContext finishTableNotOpen(ssuuid)
            }
            // A missing status counts as open; trimming and lowercasing make " OPEN " open as
            // well.
            val status = storedSale.optString("status", "open").trim().lowercase()
            if (status != "open") {
                markSyncApiReachable(true)
                return@withContext finishTableNotOpen(ssuuid)
            }
            markSyncApiReachable(true)
            _tableOpenNetworkUncertain.value = false
            return@withContext applyStoredSaleResponse(
                ssuuid = ssuuid,
                data = storedSale,
                cachedQty = cachedQty,
                reconcileSummary = reconcileSummary,
                traceLoadFromServer = traceLoadFromServer,
            )
        } catch (e: Exception) {
            Log.e("ProductListViewModel", "refreshOpenTabFromServer failed", e)
            // Only a not-found error closes the table; every other failure opens it offline.
            when {
                SyncConnectivity.isLikelyNotFoundError(e.message) -> {
                    return@withContext finishTableNotOpen(ssuuid)
                }
                SyncConnectivity.isLikelyNetworkError(e.message) -> {
                    return@withContext completeOfflineTableOpen(ssuuid, cachedQty)
                }
                else -> {
                    return@withContext completeOfflineTableOpen(ssuuid, cachedQty)
                }
            }
        }
    }

    /** Drops a table that is no longer open from the cache and clears it if it is the current one. */
    private suspend fun finishTableNotOpen(ssuuid: String): TableJournalLoadResult {
        val venueId = tillConfigStore.getVenueId()?.trim().orEmpty()
        if (venueId.isNotEmpty()) {
            getTableRepo().removeTableFromCache(venueId, ssuuid)
        }
        if (_currentTable.value?.first == ssuuid) {
            clearCurrentTable()
        }
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TableSync,
            "TABLE_NOT_OPEN ssuuid=$ssuuid",
        )
        return TableJournalLoadResult(
            success = false,
            tableNotOpen = true,
        )
    }

    private suspend fun completeOfflineTableOpen(ssuuid: String, cachedQty: Int?): TableJournalLoadResult {
        markSyncApiReachable(false)
        _tableOpenNetworkUncertain.value = true
        // Journal reconciliation runs only if this table is still the current one; otherwise only
        // the flags and log change.
        if (_currentTable.value?.first == ssuuid) {
            consolidateHoistedPendingAfterTableLoad()
            dropPendingOverlappingServer()
            syncCurrentTableTotalFromJournal()
            _tableJournalReady.value = true
            tableJournalLoadedSsuuid = ssuuid
        }
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TableSync,
            "TABLE_OPEN_OFFLINE ssuuid=$ssuuid",
        )
        // cachedRemoteCount is 0 when there was no venue id or no cached count.
        return TableJournalLoadResult(
            success = true,
            cachedRemoteCount = cachedQty ?: 0,
            networkUncertain = true,
        )
    }
}
