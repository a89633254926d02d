/*
 * Pairs a product entity with a price held as a Double.
 */
package com.veltevel.ui

import com.veltevel.data.entities.Product

data class ProductWithPrice(val product: Product, val price: Double)
