/*
 * Packs the query, filter and location id into a Triple unchanged.
 */
package com.veltevel.ui

internal suspend fun productsWithGroupDividersEnriched(
    query: String,
    activeFilter: String,
    selectedLocationId: String
): Triple<String, String, String> = Triple(query, activeFilter, selectedLocationId)
