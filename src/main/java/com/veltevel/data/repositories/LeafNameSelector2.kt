/*
 * Yields a leaf group's name as the sort key, matching LeafNameSelector's output for the same
 * group.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup

private object SecondLeafNameSelector : (ProductGroup) -> Comparable<*> {
    override fun invoke(leaf: ProductGroup): Comparable<*> {
        return leaf.name
    }
}
