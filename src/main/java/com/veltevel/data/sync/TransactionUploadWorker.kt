/*
 * Uploads pending journal entries and then pending transactions in a background job that
 * WorkManager runs only while a network is connected. Callers use enqueue, which keeps at most one
 * request under a fixed unique name; WorkManager later calls doWork. doWork first checks that a
 * sync token and a till id are stored, then runs the two uploaders in order. It asks for a retry
 * whenever either upload reports a failure.
 */
package com.veltevel.data.sync

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillIdStore
import java.util.concurrent.TimeUnit

/**
 * WorkManager worker that uploads pending journal entries and then all pending
 * transactions to backend (transactions/bulk).
 */
class TransactionUploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val prefs = SyncTokenStore(applicationContext)
        val tillIdStore = TillIdStore(applicationContext)
        val baseUrl = prefs.baseUrl ?: "https://backend.example"
        val hasToken = prefs.getTokenOrDefault(baseUrl) != null
        // A missing token or till id ends the job as success, so WorkManager does not retry it;
        // the next enqueue tries again.
        if (!hasToken) return Result.success()
        val tillId = tillIdStore.tillId ?: return Result.success()

        Log.d(TAG, "doWork: transactions/bulk upload baseUrl=$baseUrl tillId=$tillId")
        ComponentLogger.log(applicationContext, ComponentLogger.Component.Transactions, "Starting transactions/bulk upload")

        // A journal failure, including an Error, is turned into a failed result, so the
        // transaction upload still runs and the job retries later.
        val journalResult = try {
            JournalSyncUploader.uploadPending(applicationContext)
        } catch (e: Throwable) {
            Log.e(TAG, "journal upload failed", e); JournalSyncUploader.Result(uploadedCount = 0, allSucceeded = false)
        }
        if (journalResult.uploadedCount > 0) {
            ComponentLogger.log(applicationContext, ComponentLogger.Component.Transactions, "journal batch: uploaded=${journalResult.uploadedCount} ok=${journalResult.allSucceeded}")
        }

        // Not wrapped in try, so an exception from this uploader leaves doWork without a result.
        val result = TransactionSyncUploader.uploadPending(applicationContext)
        // Nothing uploaded, nothing failed and the journal succeeded: the job ends quietly without
        // the batch log.
        if (result.uploadedCount == 0 && result.failedCount == 0 && journalResult.allSucceeded) return Result.success()

        Log.d(TAG, "doWork: transactions/bulk done uploaded=${result.uploadedCount} failed=${result.failedCount}")
        ComponentLogger.log(applicationContext, ComponentLogger.Component.Transactions, "transactions/bulk batch: uploaded=${result.uploadedCount} failed=${result.failedCount}")
        // Both uploads must succeed; for example, 5 transactions uploaded but a failed journal
        // batch still gives retry.
        return when {
            result.allSucceeded && journalResult.allSucceeded -> Result.success()
            else -> Result.retry()
        }
    }

    companion object {
        private const val TAG = "TxnUploadWorker"
        private const val UNIQUE_WORK_NAME = "upload_pending_transactions"

        /**
         * Enqueues a one-time worker to upload pending transactions to backend.
         * Replaces any pending upload request.
         */
        fun enqueue(context: Context) {
            try {
                Log.d(TAG, "enqueue: scheduling transactions/bulk upload")
                ComponentLogger.log(context, ComponentLogger.Component.Transactions, "Enqueue: scheduling transactions/bulk upload")

                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                // Exponential backoff starts at 90 seconds and doubles per retry: 90, 180, 360
                // seconds.
                val request = OneTimeWorkRequestBuilder<TransactionUploadWorker>()
                    .setConstraints(constraints)
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        90L,
                        TimeUnit.SECONDS,
                    )
                    .build()

                // REPLACE cancels any queued or running request under this name in favour of the
                // new one.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    UNIQUE_WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    request,
                )
            } catch (e: Exception) {
                // Scheduling errors are only logged; the caller is never told the upload was not
                // queued.
                Log.e(TAG, "enqueue failed", e)
            }
        }
    }
}
