/*
 * Local list of staff users: a replace-on-conflict bulk insert, a name-sorted read, a row count
 * and a full clear.
 */
package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.StaffUserEntity

@Dao
interface StaffUserDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(users: List<StaffUserEntity>)

    /**
     * NOCASE sorts "alice" and "Bob" together by letter rather than putting all upper-case names
     * first.
     */
    @Query("SELECT * FROM staff_users ORDER BY name COLLATE NOCASE ASC")
    suspend fun getAll(): List<StaffUserEntity>

    @Query("SELECT COUNT(*) FROM staff_users")
    suspend fun getCount(): Int

    @Query("DELETE FROM staff_users")
    suspend fun deleteAll()
}
