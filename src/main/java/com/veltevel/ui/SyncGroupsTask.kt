package com.veltevel.ui

import android.app.Application
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.sync.HazeSyncService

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
     * The callback runs exactly once per call: success with a count, or failure with a message.
     */
    suspend fun run() {
        try {
            val config = HazeSyncConfig(
                baseUrl = baseUrl,
                token = token,
                tillId = tillId
            )
            
            // A fresh client and service are built for every run from the supplied credentials.
            val client = model.hazeSyncClient(config)
            val syncService = HazeSyncService(client, model.db, model.getApplication<Application>())
            val result = syncService.syncGroups()
            
            // A reported error wins over the count, even if some groups were stored.
            if (result.error != null) {
                callback(false, result.error)
            } else {
                callback(true, "${result.count} groups synced")
            }
        } catch (e: Exception) {
            // A thrown exception becomes a failure, with a fixed text when there is no message.
            callback(false, e.message ?: "Sync failed")
        }
    }
}
