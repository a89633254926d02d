package com.veltevel

/**
 * Suspends while collecting; each emission goes to SyncResultCollector.
 */
private suspend fun MainActivity.collectSyncResults() {
    viewModel.syncResult.collect(SyncResultCollector(this))
}
