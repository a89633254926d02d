/*
 * Reopens this app's own launch activity, bringing its existing task to the front, and logs
 * success or failure with the caller's reason.
 */
package com.veltevel.data.kinetic

import android.content.Context
import android.content.Intent
import android.util.Log
import com.veltevel.data.log.ComponentLogger

/** Brings the till back in front of the Kinetic payment app once it has handed back control. */
object KineticFlintLauncher {
    private const val TAG = "KineticFlintLauncher"

    fun bringToFront(context: Context, reason: String) {
        // Null when the package declares no launcher activity; that case only logs a warning.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launch == null) {
            Log.w(TAG, "No launch activity to bring to front ($reason)")
            return
        }
        // NEW_TASK lets a non-activity context start it; REORDER_TO_FRONT moves an existing
        // instance forward instead of stacking a new one.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // Any exception from startActivity is caught and logged, so callers never see it.
        runCatching { context.startActivity(launch) }
            .onSuccess { ComponentLogger.log(context, ComponentLogger.Component.KineticTrace, "Bring to front: $reason") }
            .onFailure { Log.w(TAG, "Could not bring till to front ($reason)", it) }
    }
}
