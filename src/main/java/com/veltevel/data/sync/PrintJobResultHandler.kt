/*
 * Records the outcome of one kitchen print job when a print callback reports back. The handler
 * receives a success flag and an optional error. It publishes the flag, writes the job's status
 * through the DAO and logs the result. It then counts down a latch that a waiting thread may be
 * blocked on. The AtomicBoolean, latch and failure ref are shared with whoever built the handler.
 */
package com.veltevel.data.sync

import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.PendingKitchenPrint
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.PrintersCacheStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking

private class PrintJobResultHandler(
        private val db: AppDatabase,
        private val job: PendingKitchenPrint,
        private val address: PrintersCacheStore.PrinterAddress,
        private val lines: List<KitchenPrintWorker.QueuedKitchenLine>,
        private val printOk: AtomicBoolean,
        private val latch: CountDownLatch,
        private val connectionTypeLog: String,
        private val transportLog: String,
        private val worker: KitchenPrintWorker,
        private val anyFailed: Ref.BooleanRef
) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, error: String?) {
        // Set before the countdown, so a thread returning from await on the latch sees this value.
        printOk.set(ok)
        if (ok) {
            // Status 1: printed, stamped with the current time.
            runBlocking {
                // invoke is not suspending, so runBlocking makes the status write finish before
                // the latch is released.
                db.pendingKitchenPrintDao().updateStatus(
                        job.id, 1, System.currentTimeMillis()
                )
            }
            ComponentLogger.log(
                    worker.applicationContext,
                    ComponentLogger.Component.KitchenPrint,
                    "doWork: printed job id=${job.id} station=${job.printerStationId} to ${address.host} lines=${lines.size}"
            )
        } else {
            // Status 2: failed.
            runBlocking {
                db.pendingKitchenPrintDao()
                        .updateStatus(job.id, 2, null)
            }
            ComponentLogger.log(
                    worker.applicationContext,
                    ComponentLogger.Component.KitchenPrint,
                    "doWork: print failed job id=${job.id} connection_type=$connectionTypeLog host=${address.host} transport=$transportLog error=${error ?: "unknown"}"
            )
            // This is never reset, so when several handlers share the ref, one failure leaves it
            // true.
            anyFailed.element = true
        }
        // Reached on both paths; without it, any await on this latch would keep waiting.
        latch.countDown()
    }
}
