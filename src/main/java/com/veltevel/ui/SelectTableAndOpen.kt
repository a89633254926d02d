/*
 * Opens a table by refreshing its tab from the server, reconciling the summary.
 */
package com.veltevel.ui

internal suspend fun ProductListViewModel.selectTableAndOpen(ssuuid: String) {
        refreshOpenTabFromServer(ssuuid, reconcileSummary = true, traceLoadFromServer = false)
    }
