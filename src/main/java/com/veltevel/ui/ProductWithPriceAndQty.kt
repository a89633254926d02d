package com.veltevel.ui

import com.veltevel.data.entities.Product

/**
 * Same as ProductWithPrice plus the quantity already in the basket.
 */
data class ProductWithPriceAndQty(
    val product: Product,
    val price: Double,
    /** Quantity currently in the basket. */
    val basketQty: Int
)
