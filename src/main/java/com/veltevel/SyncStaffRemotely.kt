/*
 * Fetches the venue's staff list from the remote sync API within a 25-second limit and returns it
 * as a Result. A missing token, a missing till ID, a sync error or a caught exception becomes a
 * failed Result.
 */
package com.veltevel

import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.api.StaffUser
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.sync.StaffSyncService

import kotlinx.coroutines.withTimeout

internal suspend fun LoginActivity.syncStaffRemotelyWithTimeout(venueId: String): Result<List<StaffUser>> =
    withTimeout(25_000) {
        try {
            // Falls back to a fixed default base URL when none is stored, and the token is looked
            // up for that URL.
            val baseUrl = syncTokenStore.baseUrl ?: "https://pos-sync.example"
            val token = syncTokenStore.getTokenOrDefault(baseUrl)
                ?: return@withTimeout Result.failure(Exception("Sync not configured"))
            val tillId = TillIdStore(this@syncStaffRemotelyWithTimeout).tillId
                ?: return@withTimeout Result.failure(Exception("No till ID"))
            val apiClient = HazeSyncApiClient(
                HazeSyncConfig(baseUrl, token, tillId),
                applicationContext,
            )
            val service = StaffSyncService.fromContext(applicationContext, apiClient)
            val result = service.syncStaffFromRemote(venueId)
            // A non-null error string from the sync becomes a failure, even if users were also
            // returned.
            if (result.error != null) Result.failure(Exception(result.error))
            else Result.success(result.users)
        } catch (e: Exception) { Result.failure(e) }
    }
