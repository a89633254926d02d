/*
 * Cache of product configurator rows by id: a bulk replace-on-conflict insert, a single lookup
 * returning null when missing, and a full clear.
 */
package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.ProductConfigurator

@Dao
interface ProductConfiguratorDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<ProductConfigurator>)

    @Query("SELECT * FROM product_configurators WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): ProductConfigurator?

    @Query("DELETE FROM product_configurators")
    suspend fun deleteAll()
}
