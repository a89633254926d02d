/*
 * Overwrites a table's cached summary with an absolute total while keeping the cached discount and
 * any non-blank cached name. It then writes the row through insertAll and logs it.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.StoredSaleSummary
import com.veltevel.data.log.ComponentLogger

private class PatchLocalTableSummaryBlock(
    private val repository: TableServiceRepository,
    private val venueId: String,
    private val ssuuid: String,
    private val total: Double,
    private val itemQtyCount: Int?,
    private val name: String
) {
    suspend fun execute() {
        // Negative totals are stored as 0.0.
        val normalizedTotal = total.coerceAtLeast(0.0)
        val existing = repository.summaryDao.getByVenue(venueId)
            .firstOrNull { it.ssuuid == ssuuid }
        // A null count keeps the cached count, or 0 when no row exists. A given count of -2 is
        // stored as 0.
        val normalizedQty = itemQtyCount?.coerceAtLeast(0) ?: existing?.itemQtyCount ?: 0
        val displayName = existing?.name?.takeIf { it.isNotBlank() } ?: name
        val discount = existing?.discountPercentage ?: 0.0
        repository.summaryDao.insertAll(
            listOf(
                StoredSaleSummary(
                    venueId = venueId,
                    ssuuid = ssuuid,
                    name = displayName,
                    total = normalizedTotal,
                    discountPercentage = discount,
                    itemQtyCount = normalizedQty
                )
            )
        )
        ComponentLogger.log(
            context = repository.context.applicationContext,
            component = ComponentLogger.Component.TableSync,
            message = "patchLocalTableSummary: ssuuid=$ssuuid total=$normalizedTotal itemQty=$normalizedQty"
        )
    }
}
