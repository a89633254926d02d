package com.veltevel.ui

import com.veltevel.data.entities.Product
import com.veltevel.data.entities.ProductGroup

/** A row in the product grid: either a group header or a product. */
sealed class ProductListItem {
    /**
     * Data class equality compares the wrapped group or product.
     */
    data class GroupDivider(val productGroup: ProductGroup) : ProductListItem()
    data class ProductItem(val product: Product) : ProductListItem()
}
