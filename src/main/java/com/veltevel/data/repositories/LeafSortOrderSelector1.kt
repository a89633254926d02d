/*
 * Maps a leaf product group to its sortOrder, the key for ordering leaves by stored rank.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup

private object LeafSortOrderSelector : (ProductGroup) -> Comparable<*> {
    override fun invoke(leaf: ProductGroup): Comparable<*> {
        return leaf.sortOrder
    }
}
