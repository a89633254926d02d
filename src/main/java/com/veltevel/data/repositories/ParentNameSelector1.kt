/*
 * Takes a parent product group and yields its name as the key for name-based comparison.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup

private object ParentNameSelector : (ProductGroup) -> Comparable<*> {
    override fun invoke(parent: ProductGroup): Comparable<*> {
        return parent.name
    }
}
