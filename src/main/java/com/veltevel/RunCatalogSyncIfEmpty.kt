/*
 * Builds a sync client from the base URL, token and till ID, runs a product sync off the main
 * thread, then logs either the error or the synced product count.
 */
package com.veltevel

import android.content.Context
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.sync.HazeSyncService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Syncs the product catalog on the IO dispatcher and logs the outcome.
 */
private suspend fun runCatalogSyncIfEmpty(
    apiBaseUrl: String,
    token: String,
    tillId: String,
    appContext: Context,
    db: AppDatabase,
) {
    val config = HazeSyncConfig(
        apiBaseUrl,
        token,
        tillId,
    )
    val client = HazeSyncApiClient(config, appContext)
    // Only the sync call runs on Dispatchers.IO; logging afterward resumes on the caller's
    // dispatcher.
    val result = withContext(Dispatchers.IO) {
        HazeSyncService(client, db, appContext).syncProducts()
    }
    // A non-null error marks failure; otherwise the result's products field is logged.
    if (result.error != null) {
        ComponentLogger.log(appContext, ComponentLogger.Component.ProductSync, "TillIdActivity: background catalog sync failed: ${result.error}")
    } else {
        ComponentLogger.log(appContext, ComponentLogger.Component.ProductSync, "TillIdActivity: background catalog sync OK products=${result.products}")
    }
}
