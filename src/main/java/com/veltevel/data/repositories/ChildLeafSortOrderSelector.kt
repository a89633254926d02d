/*
 * Returns a product group's sortOrder as its comparison key, so groups can be ordered by their
 * stored rank.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup

private object ChildLeafSortOrderSelector : (ProductGroup) -> Comparable<*> {
    override fun invoke(child: ProductGroup): Comparable<*> {
        return child.sortOrder
    }
}
