/*
 * Accepts a product list and a product group list and returns Unit without reading either.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.Product
import com.veltevel.data.entities.ProductGroup

private fun ignoreDividerInputs(masters: List<Product>, leaves: List<ProductGroup>) {}
