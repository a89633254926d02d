/*
 * Returns a master product group's sortOrder as its comparison key, so masters follow their stored
 * rank.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup

private object MasterSortOrderSelector : (ProductGroup) -> Comparable<*> {
    override fun invoke(master: ProductGroup): Comparable<*> {
        return master.sortOrder
    }
}
