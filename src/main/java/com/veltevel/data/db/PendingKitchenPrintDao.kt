/*
 * Queue of kitchen print jobs whose status is 0 (waiting), 1 (printed) or 2 (failed). Jobs are
 * read oldest first, marked through updateStatus, and failed ones can be moved back to waiting for
 * another attempt. A job that is never printed keeps counting as unprinted until it is deleted.
 */
package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.PendingKitchenPrint
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingKitchenPrintDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(job: PendingKitchenPrint): Long

    /**
     * Only status 0 is returned, so failed jobs wait here until resetFailedToPending runs.
     */
    @Query("SELECT * FROM pending_kitchen_prints WHERE status = 0 ORDER BY created_at ASC")
    suspend fun getPending(): List<PendingKitchenPrint>

    @Query("UPDATE pending_kitchen_prints SET status = :status, sent_at = :sentAt WHERE id = :id")
    suspend fun updateStatus(id: Long, status: Int, sentAt: Long?)

    /** Status 1: printed, stamped with the current time (the codes PrintJobResultHandler writes). */
    suspend fun markPrinted(id: Long) = updateStatus(id, 1, System.currentTimeMillis())

    /** Status 2: failed, without a print time. The table keeps no reason; callers log it. */
    suspend fun markFailed(id: Long, reason: String) = updateStatus(id, 2, null)

    /**
     * sent_at is left as it was; failed jobs already hold null from markFailed.
     */
    @Query("UPDATE pending_kitchen_prints SET status = 0 WHERE status = 2")
    suspend fun resetFailedToPending()

    @Query("DELETE FROM pending_kitchen_prints WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM pending_kitchen_prints ORDER BY created_at DESC")
    suspend fun getAllForList(): List<PendingKitchenPrint>

    /**
     * Counts waiting and failed jobs alike, since anything other than 1 is treated as unprinted.
     */
    @Query("SELECT COUNT(*) FROM pending_kitchen_prints WHERE status != 1")
    fun getUnprintedCountFlow(): Flow<Int>

    @Query("DELETE FROM pending_kitchen_prints")
    suspend fun deleteAll()
}
