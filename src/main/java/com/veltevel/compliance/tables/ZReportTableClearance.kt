/*
 * Voids every cached open tab of a venue at Z-report time, removes each from the cache whatever
 * the void outcome, and journals each void with its total for Norway venues. It returns how many
 * voids succeeded and the names of tables whose void failed or threw, then clears any current
 * table held by the view model.
 */
package com.veltevel.compliance.tables

import android.content.Context
import com.veltevel.compliance.ComplianceGate
import com.veltevel.compliance.journal.ElectronicJournalService
import com.veltevel.data.repositories.TableServiceRepository
import com.veltevel.ui.ProductListViewModel
import java.util.Locale

object ZReportTableClearance {

    /**
     * clearedCount plus failedTableNames.size equals the number of cached tables, and names may
     * repeat.
     */
    data class Result(
        val clearedCount: Int,
        val failedTableNames: List<String>
    )

    /**
     * Voids every open tab cached for the venue and removes it from the cache.
     * Journals TABLE_Z_VOID for Norway venues.
     */
    suspend fun clearAllOpenTabs(
        context: Context,
        tableRepo: TableServiceRepository,
        venueId: String,
        viewModel: ProductListViewModel?
    ): Result {
        if (venueId.isBlank()) return Result(0, emptyList())
        val tables = tableRepo.getCachedOpenTables(venueId)
        if (tables.isEmpty()) return Result(0, emptyList())

        val journal = ElectronicJournalService.getInstance(context)
        val failed = mutableListOf<String>()
        var cleared = 0
        for (table in tables) {
            val ok = try {
                tableRepo.voidStoredSale(table.ssuuid)
            } catch (_: Throwable) {
                false
            }
            // Removal runs even when ok is false, so a failed tab leaves the cache but is still
            // reported in failedTableNames.
            tableRepo.removeTableFromCache(venueId, table.ssuuid)
            // Locale.US keeps a dot separator, so a total of 12.5 is journaled as 12.50 on any
            // device locale.
            if (ComplianceGate.isNorwayVenue(context)) {
                journal.appendSystemEvent(
                    "TABLE_Z_VOID",
                    "Z-report clearance void tab=${table.name} ssuuid=${table.ssuuid} apiOk=$ok",
                    String.format(Locale.US, "%.2f", table.total),
                    "Z-VOID-${table.ssuuid}"
                )
            }
            if (ok) cleared++ else failed.add(table.name)
        }
        if (viewModel?.currentTable?.value?.first != null) {
            viewModel.clearCurrentTable()
        }
        return Result(cleared, failed)
    }
}
