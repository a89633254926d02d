/*
 * Builds a StaffSyncService and retries once if the first attempt throws, after logging the
 * failure and resetting the database when it is a local database failure.
 */
package com.veltevel

import com.veltevel.data.TillRecovery
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.sync.StaffSyncService

internal suspend fun LoginActivity.createStaffSyncService(): StaffSyncService =
    try {
        StaffSyncService.fromContext(applicationContext)
    } catch (e: Exception) {
        ComponentLogger.log(
            this,
            ComponentLogger.Component.ConfigSync,
            "LoginActivity: StaffSyncService init failed",
            e,
        )
        // Reset errors are swallowed so the retry below still runs.
        if (TillRecovery.isLocalDatabaseFailure(e)) {
            runCatching { AppDatabase.forceReset(applicationContext) }
        }
        try {
            StaffSyncService.fromContext(applicationContext)
        } catch (e2: Exception) {
            // A second failure is wrapped as IllegalStateException, with the retry's exception as
            // its cause.
            throw IllegalStateException("Local database unavailable", e2)
        }
    }
