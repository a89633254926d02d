/*
 * Takes a leaf product group and returns its name, so leaves compare alphabetically by name.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup

private object ThirdLeafNameSelector : (ProductGroup) -> Comparable<*> {
    override fun invoke(leaf: ProductGroup): Comparable<*> {
        return leaf.name
    }
}
