/*
 * Runs a sync block for the view model, logging any exception and enqueuing the upload worker
 * instead of letting it propagate.
 */
package com.veltevel.ui

import android.app.Application
import android.util.Log
import com.veltevel.data.sync.TransactionUploadWorker

internal suspend fun ProductListViewModel.runBackgroundTableSync(
    logTag: String,
    block: suspend () -> Unit
) {
    try {
        block()
    } catch (e: Exception) {
        Log.e("ProductListViewModel", "background table sync failed ($logTag)", e)
        TransactionUploadWorker.enqueue(getApplication<Application>())
    }
}
