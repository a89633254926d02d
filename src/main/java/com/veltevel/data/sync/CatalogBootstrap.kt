/*
 * Fills the local product catalog from the sync server only when it holds no products, acting as a
 * one-shot bootstrap. It checks the product count, reads the till ID and sync token from stored
 * preferences, then runs a product sync on the IO dispatcher under one overall timeout. The
 * outcome comes back as a nullable message. The timeout covers client setup, the sync and the
 * recount together.
 */
package com.veltevel.data.sync

import android.content.Context
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillIdStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object CatalogBootstrap {

    /**
     * Ninety seconds, applied to the whole sync block rather than to single requests.
     */
    private const val DEFAULT_TIMEOUT_MS: Long = 90_000

    /**
     * Full product download if the local catalog is empty.
     * Uses the saved sync token or the default one; returns null on success, otherwise an error message.
     */
    suspend fun ensureLoaded(
        context: Context,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        logTag: String = "CatalogBootstrap"
    ): String? {
        // The application context is used for the database, the stores, the client and every log
        // call below.
        val ctx = context.applicationContext
        val db = AppDatabase.getInstance(ctx)
        val existing = withContext(Dispatchers.IO) { db.productDao().getCount() }
        if (existing > 0) {
            ComponentLogger.log(ctx, ComponentLogger.Component.ProductSync, "$logTag: catalog already loaded ($existing products)")
            return null
        }

        // A null or whitespace-only ID trims to blank, so no sync is attempted without a till.
        val tillId = TillIdStore(ctx).tillId?.trim().orEmpty()
        if (tillId.isBlank()) {
            return "No till ID configured"
        }

        val tokenStore = SyncTokenStore(ctx)
        val baseUrl = tokenStore.baseUrl ?: "https://pos-sync.example"
        // A missing token ends the call here with a message, before any network work.
        val token = tokenStore.getTokenOrDefault(baseUrl)
            ?: return "Sync not configured"

        ComponentLogger.log(ctx, ComponentLogger.Component.ProductSync, "$logTag: catalog empty — syncing tillId=$tillId")
        return try {
            withTimeout(timeoutMs) {
                val config = HazeSyncConfig(baseUrl, token, tillId)
                val client = HazeSyncApiClient(config, ctx)
                val result = withContext(Dispatchers.IO) {
                    val service = HazeSyncService(client, db, ctx)
                    service.syncProducts()
                }
                // A count of zero after a sync with no error still counts as success and is logged
                // as calculator mode.
                val afterCount = withContext(Dispatchers.IO) { db.productDao().getCount() }
                if (result.error != null) {
                    result.error
                } else {
                    ComponentLogger.log(
                        ctx,
                        ComponentLogger.Component.ProductSync,
                        "$logTag: sync OK products=${result.products} dbCount=$afterCount" +
                            if (afterCount == 0) " (calculator mode)" else ""
                    )
                    null
                }
            }
        } catch (e: TimeoutCancellationException) {
            ComponentLogger.log(ctx, ComponentLogger.Component.ProductSync, "$logTag: catalog sync timed out after ${timeoutMs}ms")
            "Product sync timed out — check network and try again"
        } catch (e: Exception) {
            ComponentLogger.log(ctx, ComponentLogger.Component.ProductSync, "$logTag: catalog sync failed", e)
            // A fixed message is used when the exception carries none.
            e.message ?: "Product sync failed"
        }
    }
}
