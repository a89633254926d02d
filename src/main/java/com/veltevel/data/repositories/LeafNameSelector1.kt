/*
 * Maps a leaf product group to its name, giving a comparable key for name-based ordering.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup

private object LeafNameSelector : (ProductGroup) -> Comparable<*> {
    override fun invoke(leaf: ProductGroup): Comparable<*> {
        return leaf.name
    }
}
