/*
 * Room access to sorting groups, matching SortingDao: soft-deleted rows are hidden, results follow
 * sort_order, and writes are a replace-on-conflict bulk insert or a delete of every row.
 */
package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.SortingGroup
import kotlinx.coroutines.flow.Flow

@Dao
interface SortingGroupDao {
    @Query("SELECT * FROM sorting_groups WHERE deleted_at IS NULL ORDER BY sort_order ASC")
    fun getAllFlow(): Flow<List<SortingGroup>>

    @Query("SELECT * FROM sorting_groups WHERE deleted_at IS NULL ORDER BY sort_order ASC")
    suspend fun getAll(): List<SortingGroup>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<SortingGroup>)

    @Query("DELETE FROM sorting_groups")
    suspend fun deleteAll()
}
