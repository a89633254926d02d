/*
 * Returns a parent group's name as the sort key, the same value ParentNameSelector produces.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup

private object SecondParentNameSelector : (ProductGroup) -> Comparable<*> {
    override fun invoke(parent: ProductGroup): Comparable<*> {
        return parent.name
    }
}
