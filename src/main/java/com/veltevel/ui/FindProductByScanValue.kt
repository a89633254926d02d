/*
 * Resolves a scanned value to an active product by id, then by barcode.
 */
package com.veltevel.ui

import com.veltevel.data.entities.Product
import com.veltevel.data.sync.ProductLocationResolver

internal suspend fun ProductListViewModel.findProductByScanValue(value: String): Product? {
    if (value.isEmpty()) return null
    val all = db.productDao().getAllActive()
    // A full id pass runs first, so an id match outranks an earlier product's barcode match.
    all.firstOrNull { it.id == value }?.let { return it }
    return all.firstOrNull { ProductLocationResolver.barcodeCandidates(it).contains(value) }
}
