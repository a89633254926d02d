/*
 * Selling variations per product, sorted by variation name, with replace-on-conflict bulk inserts
 * and a full clear.
 */
package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.SellingVariation

@Dao
interface SellingVariationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(variations: List<SellingVariation>)

    @Query("SELECT * FROM selling_variations WHERE selling_product_id = :productId ORDER BY variation_name ASC")
    suspend fun getByProduct(productId: String): List<SellingVariation>

    /**
     * Grouped by product id and then by name, so a caller can read each product's variations as
     * one contiguous run.
     */
    @Query("SELECT * FROM selling_variations WHERE selling_product_id IN (:productIds) ORDER BY selling_product_id ASC, variation_name ASC")
    suspend fun getByProductIds(productIds: List<String>): List<SellingVariation>

    @Query("DELETE FROM selling_variations")
    suspend fun deleteAll()
}
