/*
 * Resolves a scanned value to a cached open table for the configured venue, returning null when
 * the value or trimmed venue id is empty or nothing matches.
 */
package com.veltevel.ui

import com.veltevel.data.prefix.PrefixTableMatcher

internal suspend fun ProductListViewModel.findTableByScanValue(value: String): ProductListViewModel.ScannedTable? {
    if (value.isEmpty()) return null
    val venueId = tillConfigStore.venueId?.trim().orEmpty()
    if (venueId.isEmpty()) return null
    val tables = tableRepo.getCachedOpenTables(venueId)
    val matched = PrefixTableMatcher.match(tables, value) ?: return null
    return ProductListViewModel.ScannedTable(
        matched.ssuuid,
        matched.name,
        matched.total
    )
}
