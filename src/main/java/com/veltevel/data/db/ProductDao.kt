/*
 * Room access to the products table. Most list and count queries keep only is_active = 1 rows
 * sorted by name. Each product-group level has a Flow form that re-emits on table changes and a
 * suspend form for one-shot reads. Lookups by id and the total count ignore the active flag, so
 * they also see inactive products.
 */
package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.Product
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductDao {

    /**
     * Identical to getAllActive apart from returning a live stream.
     */
    @Query("SELECT * FROM products WHERE is_active = 1 ORDER BY name ASC")
    fun getAllActiveFlow(): Flow<List<Product>>

    @Query("SELECT * FROM products WHERE department_id = :departmentId AND is_active = 1 ORDER BY name ASC")
    fun getByDepartmentFlow(departmentId: String): Flow<List<Product>>

    @Query("SELECT * FROM products WHERE is_active = 1 ORDER BY name ASC")
    suspend fun getAllActive(): List<Product>

    /**
     * No is_active filter, so an inactive product is still returned; null when the id is absent.
     */
    @Query("SELECT * FROM products WHERE id = :id")
    suspend fun getById(id: String): Product?

    @Query("SELECT * FROM products WHERE product_group_id = :productGroupId AND is_active = 1 ORDER BY name ASC")
    fun getByProductGroupFlow(productGroupId: String): Flow<List<Product>>

    @Query("SELECT * FROM products WHERE product_group_id = :productGroupId AND is_active = 1 ORDER BY name ASC")
    suspend fun getByProductGroup(productGroupId: String): List<Product>

    @Query("SELECT * FROM products WHERE parent_product_group = :parentId AND is_active = 1 ORDER BY name ASC")
    fun getByParentProductGroupFlow(parentId: String): Flow<List<Product>>

    @Query("SELECT * FROM products WHERE parent_product_group = :parentId AND is_active = 1 ORDER BY name ASC")
    suspend fun getByParentProductGroup(parentId: String): List<Product>

    @Query("SELECT * FROM products WHERE master_product_group = :masterId AND is_active = 1 ORDER BY name ASC")
    fun getByMasterProductGroupFlow(masterId: String): Flow<List<Product>>

    @Query("SELECT * FROM products WHERE master_product_group = :masterId AND is_active = 1 ORDER BY name ASC")
    suspend fun getByMasterProductGroup(masterId: String): List<Product>

    /**
     * A null parentId makes the comparison NULL in SQL, so the count is 0 rather than the number
     * of products without a parent group.
     */
    @Query("SELECT COUNT(*) FROM products WHERE parent_product_group = :parentId AND is_active = 1")
    suspend fun getProductCountByParent(parentId: String?): Int

    /**
     * As with the parent count, a null masterId matches no row and gives 0.
     */
    @Query("SELECT COUNT(*) FROM products WHERE master_product_group = :masterId AND is_active = 1")
    suspend fun getProductCountByMaster(masterId: String?): Int

    /**
     * Inactive products are included, and ids with no row are simply missing from the result.
     */
    @Query("SELECT * FROM products WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<String>): List<Product>

    /**
     * Counts every row, active or not, unlike getActiveCountFlow.
     */
    @Query("SELECT COUNT(*) FROM products")
    suspend fun getCount(): Int

    @Query("SELECT COUNT(*) FROM products WHERE is_active = 1")
    fun getActiveCountFlow(): Flow<Int>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(products: List<Product>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(product: Product)

    @Query("DELETE FROM products")
    suspend fun deleteAll()

    /**
     * Both sides are trimmed and lower-cased, so " Cola " matches a stored "cola"; if several
     * active products share the name, only one is returned.
     */
    @Query("SELECT * FROM products WHERE LOWER(TRIM(name)) = LOWER(TRIM(:name)) AND is_active = 1 LIMIT 1")
    suspend fun getActiveByNameIgnoreCase(name: String): Product?
}
