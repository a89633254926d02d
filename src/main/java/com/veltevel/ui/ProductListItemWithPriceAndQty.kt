package com.veltevel.ui

import com.veltevel.data.entities.ProductGroup

// Rows of the product list: product entries and group headers
sealed class ProductListItemWithPriceAndQty {
    /**
     * Two rows are equal when their wrapped values are equal.
     */
    data class ProductItem(val pw: ProductWithPrice) : ProductListItemWithPriceAndQty()
    data class GroupDivider(val productGroup: ProductGroup) : ProductListItemWithPriceAndQty()
}
