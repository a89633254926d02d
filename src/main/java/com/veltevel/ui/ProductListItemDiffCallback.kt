/*
 * Tells ListAdapter which rows stand for the same entity and whether a matched row must be
 * redrawn. Identity goes by group id for dividers and by product id for products; a divider and a
 * product never match.
 */
package com.veltevel.ui

import androidx.recyclerview.widget.DiffUtil

internal class ProductListItemDiffCallback : DiffUtil.ItemCallback<ProductListItemWithPriceAndQty>() {
    override fun areItemsTheSame(
        oldItem: ProductListItemWithPriceAndQty,
        newItem: ProductListItemWithPriceAndQty
    ): Boolean {
        return when {
            oldItem is ProductListItemWithPriceAndQty.GroupDivider && newItem is ProductListItemWithPriceAndQty.GroupDivider ->
                oldItem.productGroup.id == newItem.productGroup.id
            oldItem is ProductListItemWithPriceAndQty.ProductItem && newItem is ProductListItemWithPriceAndQty.ProductItem ->
                oldItem.pw.product.id == newItem.pw.product.id
            else -> false
        }
    }

    /**
     * Dividers compare the whole group, but products compare only pw.product and pw.price and
     * nothing else in the row. Quantity badges are refreshed separately by setQtyByProductId.
     */
    override fun areContentsTheSame(
        oldItem: ProductListItemWithPriceAndQty,
        newItem: ProductListItemWithPriceAndQty
    ): Boolean {
        return when {
            oldItem is ProductListItemWithPriceAndQty.GroupDivider && newItem is ProductListItemWithPriceAndQty.GroupDivider ->
                oldItem.productGroup == newItem.productGroup
            oldItem is ProductListItemWithPriceAndQty.ProductItem && newItem is ProductListItemWithPriceAndQty.ProductItem ->
                oldItem.pw.product == newItem.pw.product && oldItem.pw.price == newItem.pw.price
            else -> false
        }
    }
}
