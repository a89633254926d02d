/*
 * Recovers from a failed till load, then finishes the activity on both paths. A local database
 * failure triggers a full reset and a fresh setup screen. Any other failure clears the staff
 * session and reopens login. Each path logs the cause and shows a toast first.
 */
package com.veltevel

import android.content.Intent

import com.veltevel.data.TillCrashGuard
import com.veltevel.data.TillFactoryReset
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TillToast
import com.veltevel.data.prefs.StaffSessionStore

suspend fun handleTillLoadFailure(activity: MainActivity, dbFailure: Boolean, t: Throwable) {
    if (dbFailure) {
        ComponentLogger.log(
            activity,
            ComponentLogger.Component.ConfigSync,
            "MainActivity: local DB failure → full reset + QR (${t.message})",
            t,
        )
        TillFactoryReset.performFullReset(activity.applicationContext)
        TillToast.show(activity, R.string.recover_qr_setup, 1)
        activity.startActivity(
            TillIdActivity.freshSetupIntent(activity, false),
        )
    } else {
        if (TillCrashGuard.isLooping(activity.applicationContext)) {
            TillCrashGuard.clear(activity.applicationContext)
        }
        ComponentLogger.log(
            activity,
            ComponentLogger.Component.ConfigSync,
            "MainActivity: till load failed → login recovery (${t.message})",
            t,
        )
        val store = StaffSessionStore(activity)
        // The no-staff bypass flag is read before the session is cleared so it can be restored
        // right after.
        val keepNoStaffBypass = store.isNoStaffBypass()
        store.clearSession()
        if (keepNoStaffBypass) {
            store.setNoStaffBypass()
        }
        TillToast.show(activity, R.string.till_load_failed_retry_login, 1)
        activity.startActivity(
            Intent(activity, LoginActivity::class.java).apply {
                // These flags start login as a new task and clear the existing one, so the back
                // stack holds only the login screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("till_recovery", true)
            },
        )
    }
    activity.finish()
}
