/*
 * Runs a full local reset on the IO dispatcher. It drops the pending return payload, cancels
 * queued transaction uploads, resets the database, empties a fixed list of SharedPreferences
 * files, clears the crash guard and logs the wipe. Failures in the upload cancel and the database
 * reset are swallowed, so the later steps still run.
 */
package com.veltevel.data

import android.content.Context
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wipes local till identity, caches, crash guard state, and the Room database.
 * Call before re-linking a till with a new QR code.
 */
object TillFactoryReset {

    suspend fun performFullReset(context: Context) {
        withContext(Dispatchers.IO) {
            val app = context.applicationContext

            ReturnToBasketStore.pendingReturnItemsJson = null

            try {
                // The name must match the unique work name used when uploads are enqueued;
                // otherwise nothing is cancelled.
                WorkManager.getInstance(app).cancelUniqueWork("upload_pending_transactions")
            } catch (e: Exception) {
            }

            runCatching {
                com.veltevel.data.db.AppDatabase.forceReset(app)
            }
            // Each file is cleared with apply(), so its disk write may finish after this method
            // returns.
            clearOperationalPrefs(app)

            TillCrashGuard.clear(app)

            com.veltevel.data.log.ComponentLogger.log(
                app,
                com.veltevel.data.log.ComponentLogger.Component.ConfigSync,
                "TillFactoryReset: full local wipe (ready for new QR / till ID)",
            )
        }
    }

    private fun clearOperationalPrefs(context: Context) {
        PREFS_FILES.forEach { name ->
            context.getSharedPreferences(name, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        }
    }

    /**
     * Only these files are cleared; preferences stored under any other name survive the reset.
     */
    private val PREFS_FILES = listOf(
        "haze_till",
        "haze_sync",
        "haze_till_config",
        "haze_staff_session",
        "login_preset_slots",
        "haze_tables_sync",
        "haze_printers_cache",
        "haze_printer_override",
        "haze_elina",
        "till_local_api",
        "haze_prefixes",
    )
}
