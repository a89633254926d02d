/*
 * Decides from demo, connection and sync flags whether a sync network warning shows.
 */
package com.veltevel.ui

private class SyncNetworkWarningVisible : Function4<Boolean, Boolean, Boolean, Int, Boolean> {
    /**
     * Returns false only in demo mode while connected and not syncing.
     */
    override operator fun invoke(isDemoMode: Boolean, isConnected: Boolean, isSyncing: Boolean, totalStatusCount: Int): Boolean =
        !isDemoMode || !isConnected || isSyncing || (totalStatusCount > 0 && !isConnected)
}
