/*
 * Loads up to 500 recent transactions together with a staff id-to-full-name map for the till's
 * venue, preferring the local staff cache. Only when that cache is empty does it build a
 * remote-backed staff service, sync, and read the cache again.
 */
package com.veltevel

import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Transaction
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.sync.StaffSyncService

internal suspend fun TransactionsActivity.loadTransactionHistoryWithStaff(): Pair<List<Transaction>, Map<String, String>> {
    val transactions = AppDatabase.getInstance(this).transactionDao().getRecentTransactions(500)
    val venueId = TillConfigStore(this).venueId
    val staffService = StaffSyncService.fromContext(applicationContext)

    // Staff are read again after a sync to pick up newly stored rows; with duplicate ids,
    // associate keeps the last name.
    suspend fun cachedStaffMap(): Map<String, String> = staffService.loadCachedStaff(venueId).associate { it.id to it.fullName }

    val cached = cachedStaffMap()
    if (cached.isNotEmpty()) return transactions to cached

    // No cached staff yet: try a remote sync, then read the cache again.
    return try {
        val base = SyncTokenStore(this).baseUrl ?: "https://sync-server.example"
        // If no token or till id is stored, the sync is skipped and no names are returned.
        val token = SyncTokenStore(this).getTokenOrDefault(base) ?: return transactions to emptyMap()
        val tillId = TillIdStore(this).tillId ?: return transactions to emptyMap()
        val remoteService = StaffSyncService.fromContext(
            applicationContext,
            HazeSyncApiClient(HazeSyncConfig(base, token, tillId), applicationContext),
        )
        remoteService.syncStaffFromRemote(venueId)
        transactions to cachedStaffMap()
    } catch (_: Exception) {
        // Here cached is known to be empty, so a failed sync yields an empty map.
        transactions to cached
    }
}
