/*
 * Suspends while collecting the view model's sync results, passing each one to a
 * SyncResultCollector bound to this activity.
 */
package com.veltevel

internal suspend fun MainActivity.collectSyncResults() {
    viewModel.syncResult.collect(SyncResultCollector(this))
}
