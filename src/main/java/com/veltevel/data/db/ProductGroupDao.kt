/*
 * Room access to a product-group hierarchy in which a row with null parent_product_id is a master
 * and other rows point at their parent. Reads skip soft-deleted rows and follow sort_order. Writes
 * are a replace-on-conflict bulk insert and a full clear.
 */
package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.ProductGroup
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductGroupDao {

    @Query("SELECT * FROM product_groups WHERE parent_product_id IS NULL AND deleted_at IS NULL ORDER BY sort_order ASC")
    fun getMastersFlow(): Flow<List<ProductGroup>>

    /**
     * Returns direct children only; deeper levels need another call per child.
     */
    @Query("SELECT * FROM product_groups WHERE parent_product_id = :parentId AND deleted_at IS NULL ORDER BY sort_order ASC")
    fun getChildrenFlow(parentId: String): Flow<List<ProductGroup>>

    @Query("SELECT * FROM product_groups WHERE deleted_at IS NULL ORDER BY sort_order ASC")
    suspend fun getAll(): List<ProductGroup>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(groups: List<ProductGroup>)

    @Query("DELETE FROM product_groups")
    suspend fun deleteAll()
}
