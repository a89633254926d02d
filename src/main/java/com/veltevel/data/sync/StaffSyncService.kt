/*
 * Keeps a local Room table of staff users in step with the remote sync API and serves venue-scoped
 * lists from it. syncStaffFromRemote fetches users, replaces the whole table through persistStaff,
 * then filters the fetched list with filterByVenue to build its result. loadCachedStaff applies
 * the same filter to stored rows. The sync and the suspend readers run on Dispatchers.IO, and sync
 * failures come back as a StaffSyncResult carrying an error instead of being thrown.
 */
package com.veltevel.data.sync

import android.content.Context

import androidx.room.withTransaction

import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.StaffUser
import com.veltevel.data.api.fetchUsers
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.StaffUserEntity
import com.veltevel.data.entities.toEntity
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.TillConfigStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Syncs staff logins from the remote sync API into the local [StaffUserEntity] cache used by the till.
 */
class StaffSyncService(
    private val db: AppDatabase,
    private val context: Context,
    private val apiClient: HazeSyncApiClient? = null,
) {
    /**
     * On success, count equals users.size. On failure, count is 0, users is empty and error is
     * set.
     */
    data class StaffSyncResult(
        val count: Int,
        val users: List<StaffUser> = emptyList(),
        val error: String? = null,
    )

    companion object {
        /** Non-blank configured venue id to scope the sync, or null when none is set. */
        fun venueIdForSync(context: Context): String? =
            TillConfigStore(context).venueId?.ifBlank { null }
        /**
         * Keeps the application context rather than the context passed in.
         */
        fun fromContext(context: Context, apiClient: HazeSyncApiClient? = null) = StaffSyncService(
            db = AppDatabase.getInstance(context),
            context = context.applicationContext,
            apiClient = apiClient,
        )
    }

    /**
     * Reads every cached row and filters by venue in memory.
     */
    suspend fun loadCachedStaff(venueId: String?): List<StaffUser> = withContext(Dispatchers.IO) {
        val cached = db.staffUserDao().getAll()
        val filtered = filterByVenue(cached, venueId)
        filtered.map { it.toStaffUser() }
    }

    suspend fun syncStaffFromRemote(venueId: String?): StaffSyncResult = withContext(Dispatchers.IO) {
        // Without a client, returns an error result and leaves the cache untouched.
        val client = apiClient ?: return@withContext StaffSyncResult(0, error = "Sync client not configured")
        try {
            val users = fetchUsers(client, venueId)
            // Stores every fetched user, whatever the venue, so later cache reads with another
            // venue id still find their rows.
            persistStaff(users)
            val allEntities = users.map { it.toEntity() }
            val filtered = filterByVenue(allEntities, venueId)
            val scoped = filtered.map { it.toStaffUser() }
            // For example, 10 fetched with 7 matching the venue gives 3 excluded. A blank venue
            // gives 0.
            val extra = if (!venueId.isNullOrBlank()) allEntities.size - scoped.size else 0
            ComponentLogger.log(
                context,
                ComponentLogger.Component.ConfigSync,
                "StaffSyncService: ${scoped.size} login user(s) for venue=${venueId ?: "all"} (fetched=${users.size}" +
                    (if (extra > 0) ", excluded $extra global/non-venue staff" else "") + ")",
            )
            StaffSyncResult(scoped.size, scoped)
        } catch (e: Exception) {
            ComponentLogger.log(context, ComponentLogger.Component.ConfigSync, "StaffSyncService: remote sync failed", e)
            // The error may be null if the exception has no message.
            StaffSyncResult(0, error = e.message)
        }
    }

    suspend fun persistStaff(users: List<StaffUser>) {
        // Because the delete runs inside the transaction, a failed insert rolls it back and the
        // old cache survives.
        db.withTransaction {
            db.staffUserDao().deleteAll()
            if (users.isNotEmpty()) {
                db.staffUserDao().insertAll(users.map { it.toEntity() })
            }
        }
    }

    /**
     * Staff rows for a venue.
     *
     * - **Blank [venueId]**: all rows.
     * - **Otherwise**: only rows with [StaffUserEntity.venueId] exactly equal to [venueId].
     */
    fun filterByVenue(all: List<StaffUserEntity>, venueId: String?): List<StaffUserEntity> {
        // Null or blank returns the same list unfiltered.
        if (venueId.isNullOrBlank()) return all
        return all.filter { it.venueId == venueId }
    }

    /**
     * Counts all cached rows across all venues.
     */
    suspend fun cachedStaffCount(): Int = withContext(Dispatchers.IO) {
        db.staffUserDao().getCount()
    }
}
