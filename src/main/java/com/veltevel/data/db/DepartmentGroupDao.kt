/*
 * Room access to department groups: one live list of rows that are not soft-deleted, ordered by
 * sort_order. It also offers a replace-on-conflict bulk insert and a delete that clears every row.
 */
package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.DepartmentGroup
import kotlinx.coroutines.flow.Flow

@Dao
interface DepartmentGroupDao {

    @Query("SELECT * FROM department_groups WHERE deleted_at IS NULL ORDER BY sort_order ASC")
    fun getAllFlow(): Flow<List<DepartmentGroup>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(groups: List<DepartmentGroup>)

    @Query("DELETE FROM department_groups")
    suspend fun deleteAll()
}
