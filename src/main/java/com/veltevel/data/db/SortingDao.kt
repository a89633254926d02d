/*
 * Room access to sorting rows: live and one-shot lists of rows that are not soft-deleted, in
 * sort_order, plus a replace-on-conflict bulk insert and a full clear.
 */
package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.Sorting
import kotlinx.coroutines.flow.Flow

@Dao
interface SortingDao {
    @Query("SELECT * FROM sorting WHERE deleted_at IS NULL ORDER BY sort_order ASC")
    fun getAllFlow(): Flow<List<Sorting>>

    @Query("SELECT * FROM sorting WHERE deleted_at IS NULL ORDER BY sort_order ASC")
    suspend fun getAll(): List<Sorting>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<Sorting>)

    @Query("DELETE FROM sorting")
    suspend fun deleteAll()
}
