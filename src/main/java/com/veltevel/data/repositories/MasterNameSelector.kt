/*
 * Maps a master product group to its name, providing a comparable key for alphabetical ordering.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.ProductGroup

private object MasterNameSelector : (ProductGroup) -> Comparable<*> {
    override fun invoke(master: ProductGroup): Comparable<*> {
        return master.name
    }
}
