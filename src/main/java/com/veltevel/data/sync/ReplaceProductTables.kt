package com.veltevel.data.sync

import com.veltevel.data.entities.Department
import com.veltevel.data.entities.DepartmentGroup
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.ProductConfigurator
import com.veltevel.data.entities.ProductGroup
import com.veltevel.data.entities.SellingVariation
import com.veltevel.data.entities.Sorting
import com.veltevel.data.entities.SortingGroup

/**
 * Clears all product-related tables and inserts the pre-mapped entities.
 * Used by [HazeSyncService.syncProducts] to replace the stored catalog data.
 * Inserts in dependency order: parents before children.
 */
private suspend fun HazeSyncService.replaceProductTables(
    dgMap: Map<String, DepartmentGroup>,
    deptMap: Map<String, Department>,
    pgMap: Map<String, ProductGroup>,
    configSortingGroups: List<SortingGroup>,
    allSortings: List<Sorting>,
    allProducts: List<Product>,
    allVariations: List<SellingVariation>,
    allConfigRows: List<ProductConfigurator>,
) {
    // Clear children before parents
    db.productConfiguratorDao().deleteAll()
    db.sellingVariationDao().deleteAll()
    db.productDao().deleteAll()
    db.productGroupDao().deleteAll()
    db.departmentDao().deleteAll()
    db.departmentGroupDao().deleteAll()
    // Sorting tables are cleared last, after every product and department table.
    db.sortingDao().deleteAll()
    db.sortingGroupDao().deleteAll()

    // Insert parents before children
    if (dgMap.isNotEmpty()) db.departmentGroupDao().insertAll(dgMap.values.toList())
    // Only the map values are stored, so each key gives one row. An empty input skips its insert,
    // which leaves that table empty.
    if (deptMap.isNotEmpty()) db.departmentDao().insertAll(deptMap.values.toList())
    if (pgMap.isNotEmpty()) db.productGroupDao().insertAll(pgMap.values.toList())
    // Sorting groups are inserted before sortings, and both before products, which reverses the
    // order they were cleared in.
    if (configSortingGroups.isNotEmpty()) db.sortingGroupDao().insertAll(configSortingGroups)
    if (allSortings.isNotEmpty()) db.sortingDao().insertAll(allSortings)
    if (allProducts.isNotEmpty()) db.productDao().insertAll(allProducts)
    if (allVariations.isNotEmpty()) db.sellingVariationDao().insertAll(allVariations)
    if (allConfigRows.isNotEmpty()) db.productConfiguratorDao().insertAll(allConfigRows)
}
