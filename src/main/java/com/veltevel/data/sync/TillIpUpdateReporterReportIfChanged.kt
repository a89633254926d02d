package com.veltevel.data.sync

import android.content.Context
import android.util.Log

/**
 * Logged wrapper around [TillIpUpdateReporter.reportNow].
 *
 * Catches [Throwable] (NOT just [Exception]), so any failure, including an `Error`,
 * is logged instead of being propagated.
 */
private suspend fun TillIpUpdateReporter.reportIfChangedLogged(app: Context?, reason: String) {
    try {
        // A null app makes app!! throw, and the catch logs that instead of passing it on.
        reportNow(app!!, reason)
    } catch (e: Throwable) {
        Log.w("TillIpUpdate", "reportIfChanged($reason) failed", e)
    }
}
