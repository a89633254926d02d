/*
 * Room access to the departments table. Every read skips soft-deleted rows (non-null deleted_at)
 * and orders by sort_order. Flow readers re-emit whenever the table changes. deleteAll removes
 * soft-deleted rows too, so deleteAll followed by insertAll replaces the whole table.
 */
package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.Department
import kotlinx.coroutines.flow.Flow

@Dao
interface DepartmentDao {

    @Query("SELECT * FROM departments WHERE deleted_at IS NULL ORDER BY sort_order ASC")
    fun getAllFlow(): Flow<List<Department>>

    @Query("SELECT * FROM departments WHERE department_group_id = :groupId AND deleted_at IS NULL ORDER BY sort_order ASC")
    fun getByGroupFlow(groupId: String): Flow<List<Department>>

    /**
     * Departments with a null group id appear only here; getByGroupFlow cannot return them because
     * "=" never matches NULL in SQL.
     */
    @Query("SELECT * FROM departments WHERE department_group_id IS NULL AND deleted_at IS NULL ORDER BY sort_order ASC")
    fun getUngroupedFlow(): Flow<List<Department>>

    @Query("SELECT * FROM departments WHERE deleted_at IS NULL ORDER BY sort_order ASC")
    suspend fun getAll(): List<Department>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(department: Department)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(departments: List<Department>)

    @Query("DELETE FROM departments")
    suspend fun deleteAll()
}
