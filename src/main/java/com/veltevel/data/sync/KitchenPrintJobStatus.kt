package com.veltevel.data.sync

import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.PendingKitchenPrint

// Status 2 marks a failed print, without a print time.
private suspend fun setJobStatusWithoutTime(db: AppDatabase, job: PendingKitchenPrint) {
    db.pendingKitchenPrintDao().updateStatus(job.id, 2, null)
}

// Status 1 marks a printed job, stamped with the current time.
private suspend fun setJobStatusWithTime(db: AppDatabase, job: PendingKitchenPrint) {
    // These codes match the ones PrintJobResultHandler writes, so change both together.
    db.pendingKitchenPrintDao().updateStatus(job.id, 1, System.currentTimeMillis())
}
