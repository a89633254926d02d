/*
 * Stored sale summaries per venue, read newest first by stored_at_iso, with bulk replace inserts
 * and deletes scoped to one venue.
 */
package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.StoredSaleSummary

@Dao
interface StoredSaleSummaryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(summaries: List<StoredSaleSummary>)

    @Query("SELECT * FROM stored_sale_summaries WHERE venue_id = :venueId ORDER BY stored_at_iso DESC")
    suspend fun getByVenue(venueId: String): List<StoredSaleSummary>

    /**
     * One uuid removes every summary in the venue where it appears as ssuuid,
     * supersedes_clientEntryUUID or sale_client_entry_uuid, so a single call can drop several
     * related rows.
     */
    @Query("DELETE FROM stored_sale_summaries WHERE venue_id = :venueId AND (ssuuid = :ssuuid OR supersedes_clientEntryUUID = :ssuuid OR sale_client_entry_uuid = :ssuuid)")
    suspend fun delete(venueId: String, ssuuid: String)

    @Query("DELETE FROM stored_sale_summaries WHERE venue_id = :venueId")
    suspend fun deleteByVenue(venueId: String)
}
