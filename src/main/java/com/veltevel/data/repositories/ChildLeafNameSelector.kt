/*
 * Returns a product group's name as its comparison key, in the selector form that compareBy
 * accepts.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup

private object ChildLeafNameSelector : (ProductGroup) -> Comparable<*> {
    override fun invoke(child: ProductGroup): Comparable<*> {
        return child.name
    }
}
