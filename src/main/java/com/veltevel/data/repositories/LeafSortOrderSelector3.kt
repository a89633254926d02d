/*
 * Gives a leaf product group's sortOrder as its comparison key, for ordering by rank, not name.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup

private object ThirdLeafSortOrderSelector : (ProductGroup) -> Comparable<*> {
    override fun invoke(leaf: ProductGroup): Comparable<*> {
        return leaf.sortOrder
    }
}
