/*
 * Clears every open table tab for a venue before a Z report, using a table repository and the
 * activity's view model.
 */
package com.veltevel

import com.veltevel.compliance.tables.ZReportTableClearance
import com.veltevel.data.repositories.TableServiceRepository

/** Clears all open table tabs for the venue ahead of a Z report. */
internal suspend fun clearOpenTabsForZReport(
    activity: MainActivity,
    venueId: String,
): ZReportTableClearance.Result {
    // A new repository and new preference stores are built on each call; none are shared with
    // other callers.
    val tableRepository = TableServiceRepository(
        activity,
        com.veltevel.data.prefs.SyncTokenStore(activity),
        com.veltevel.data.prefs.TillIdStore(activity),
        com.veltevel.data.prefs.TableSyncSinceStore(activity),
    )
    return ZReportTableClearance.clearAllOpenTabs(
        activity,
        tableRepository,
        venueId,
        activity.viewModel,
    )
}
