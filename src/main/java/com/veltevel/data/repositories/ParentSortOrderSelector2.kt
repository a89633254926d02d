/*
 * Supplies a parent group's sortOrder as the comparison key, the same value
 * ParentSortOrderSelector returns.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup

private object SecondParentSortOrderSelector : (ProductGroup) -> Comparable<*> {
    override fun invoke(parent: ProductGroup): Comparable<*> {
        return parent.sortOrder
    }
}
