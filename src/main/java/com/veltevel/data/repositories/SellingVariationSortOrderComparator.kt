/*
 * Orders selling variations by ascending sortOrder through compareValues, which would place a null
 * sortOrder first.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.SellingVariation

private class SellingVariationSortOrderComparator : Comparator<SellingVariation> {
    override fun compare(o1: SellingVariation, o2: SellingVariation): Int = compareValues(o1.sortOrder, o2.sortOrder)
}
