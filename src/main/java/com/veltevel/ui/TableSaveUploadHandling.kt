/*
 * Uploads pending transactions after a table save and records whether the sync API was reachable.
 */
package com.veltevel.ui

import android.app.Application
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TableActionTrace
import com.veltevel.data.sync.TransactionUploadWorker

internal suspend fun ProductListViewModel.handleTableSaveUpload(ssuuid: String, txnRef: String) {
    val result = uploadPendingTransactionsBatch()
    // Any failure in the batch marks the API unreachable, traces and logs the table and reference,
    // then enqueues the worker to retry.
    if (!result.allSucceeded) {
        markSyncApiReachable(false)
        TableActionTrace.trace(
            getApplication<Application>(),
            "SEND_TRANSACTION_FAILED",
            "ssuuid=$ssuuid ref=$txnRef (queued for retry)"
        )
        ComponentLogger.log(
            getApplication<Application>(),
            ComponentLogger.Component.TransactionLog,
            "TABLE_SAVE_UPLOAD_FAILED ssuuid=$ssuuid (will retry)"
        )
        TransactionUploadWorker.enqueue(getApplication<Application>())
    } else {
        // Only a fully successful batch marks the API reachable.
        markSyncApiReachable(true)
    }
}
