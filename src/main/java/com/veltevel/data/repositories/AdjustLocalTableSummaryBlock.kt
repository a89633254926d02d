/*
 * Applies a total and item-count delta to a table's cached summary row and returns the resulting
 * values. It finds the row by ssuuid among the venue's cached rows, clamps both sums at zero,
 * carries over the cached non-blank name and discount, writes the row back through insertAll, and
 * logs the change.
 */
package com.veltevel.data.repositories

import com.veltevel.data.entities.StoredSaleSummary
import com.veltevel.data.log.ComponentLogger
import kotlin.math.abs

private class AdjustLocalTableSummaryBlock(
    private val repository: TableServiceRepository,
    private val venueId: String,
    private val ssuuid: String,
    private val deltaTotal: Double,
    private val deltaItemQty: Int,
    private val name: String
) {
    suspend fun execute(): TableServiceRepository.TableSummarySnapshot? {
        // Negligible changes leave the stored summary untouched.
        if (abs(deltaTotal) <= 0.001 && deltaItemQty == 0) return null
        val existing = repository.summaryDao.getByVenue(venueId)
            .firstOrNull { it.ssuuid == ssuuid }
        // A missing row counts as zero. For example, a cached total of 4.50 with a delta of -6.00
        // is stored as 0.0.
        val newTotal = ((existing?.total ?: 0.0) + deltaTotal).coerceAtLeast(0.0)
        val newQty = ((existing?.itemQtyCount ?: 0) + deltaItemQty).coerceAtLeast(0)
        // A non-blank cached name wins over the name passed in.
        val newName = existing?.name?.takeIf { it.isNotBlank() } ?: name
        val discount = existing?.discountPercentage ?: 0.0
        repository.summaryDao.insertAll(
            listOf(
                StoredSaleSummary(
                    venueId = venueId,
                    ssuuid = ssuuid,
                    name = newName,
                    total = newTotal,
                    discountPercentage = discount,
                    itemQtyCount = newQty
                )
            )
        )
        ComponentLogger.log(
            context = repository.context.applicationContext,
            component = ComponentLogger.Component.TableSync,
            message = "adjustLocalTableSummary: ssuuid=$ssuuid deltaTotal=$deltaTotal deltaQty=$deltaItemQty -> total=$newTotal itemQty=$newQty"
        )
        return TableServiceRepository.TableSummarySnapshot(total = newTotal, itemQtyCount = newQty)
    }
}
