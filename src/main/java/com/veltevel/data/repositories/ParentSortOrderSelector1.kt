/*
 * Maps a parent product group to its sortOrder, giving a comparable key for ordering by rank.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup

private object ParentSortOrderSelector : (ProductGroup) -> Comparable<*> {
    override fun invoke(parent: ProductGroup): Comparable<*> {
        return parent.sortOrder
    }
}
