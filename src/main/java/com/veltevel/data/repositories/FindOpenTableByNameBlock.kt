/*
 * Looks up an open table in the venue's cached table list by trimmed, case-insensitive name, and
 * logs when several tables share that name.
 */
package com.veltevel.data.repositories

import com.veltevel.data.log.ComponentLogger

private class FindOpenTableByNameBlock(
    private val repository: TableServiceRepository,
    private val venueId: String,
    private val name: String
) {
    suspend fun execute(): TableServiceRepository.StoredSaleItem? {
        val normalized = name.trim()
        if (normalized.isEmpty()) return null
        val matches = repository.getCachedOpenTables(venueId)
            .filter { it.name.trim().equals(normalized, ignoreCase = true) }
        if (matches.size > 1) {
            ComponentLogger.log(
                context = repository.context.applicationContext,
                component = ComponentLogger.Component.TableSync,
                message = "TABLE_DUPLICATE_NAME count=${matches.size} name=$normalized"
            )
        }
        // With duplicates, the first match in cached list order is returned, and no match gives
        // null.
        return matches.firstOrNull()
    }
}
