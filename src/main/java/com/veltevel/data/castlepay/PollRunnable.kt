/*
 * Sends a check_service broadcast and reposts itself on the handler every 2,000 ms until finished
 * is set. A failed send is logged, and polling still continues.
 */
package com.veltevel.data.castlepay

import android.content.Context
import android.content.Intent
import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean

class PollRunnable(
    private val finished: AtomicBoolean,
    private val app: Context,
    private val handler: Handler,
) : Runnable {
    override fun run() {
        // This check is what stops the loop once a result is in; removeCallbacks only drops the
        // copy that is already queued.
        if (finished.get()) return
        CastlePayTextLogger.logIntent(app, CastlePayServiceHelper.ACTION_CHECK_SERVICE)
        try {
            app.sendBroadcast(Intent(CastlePayServiceHelper.ACTION_CHECK_SERVICE))
        } catch (e: Exception) {
            CastlePayTextLogger.logNoResponse(app, "check_service sendBroadcast failed — ${e.message}")
        }
        handler.postDelayed(this, 2_000L)
    }

}
