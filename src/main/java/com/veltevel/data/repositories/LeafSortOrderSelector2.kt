/*
 * Returns a leaf group's sortOrder as a comparable key, the same value LeafSortOrderSelector
 * produces.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup

private object SecondLeafSortOrderSelector : (ProductGroup) -> Comparable<*> {
    override fun invoke(leaf: ProductGroup): Comparable<*> {
        return leaf.sortOrder
    }
}
