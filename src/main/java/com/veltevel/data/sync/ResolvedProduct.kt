package com.veltevel.data.sync

import com.veltevel.data.entities.SellingVariation

/**
 * Result of resolving a product: visibility, logical printer routing and its selling variations.
 */
data class ResolvedProduct(
    val hidden: Boolean,
    val logicalPrinterCsv: String?,
    val sellingVariations: List<SellingVariation>,
) {
    /** Price of the variation with the lowest sort order, or 0 when there are no variations. */
    val displayUnitPrice: Double
        get() = sellingVariations.minByOrNull { it.sortOrder }?.price ?: 0.0
}
