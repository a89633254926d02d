/*
 * Loads the login screen's staff list in two stages. Cached staff from the sync service come first
 * and are shown at once when present. A remote fetch follows, and its result either replaces the
 * list, skips login, or reports an error. Results go back to the caller through the two Ref
 * holders and the optional onComplete callback, and all screen updates are made through the
 * activity.
 */
package com.veltevel

import com.veltevel.data.api.StaffUser
import com.veltevel.data.log.ComponentLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runStaffListLoad(
    activity: LoginActivity,
    venueId: String?,
    cached: Ref.ObjectRef<List<StaffUser>>,
    navigatedToPos: Ref.BooleanRef,
    onComplete: (() -> Unit)?,
    showToastOnEmpty: Boolean,
) {
    // Each withContext block runs on the IO dispatcher and then returns to the caller's context,
    // so the activity calls in between run there rather than on IO.
    val service = withContext(Dispatchers.IO) { activity.staffSyncService() }
    // The cache is written into the caller's holder so the caller sees it as well; it is assigned
    // before any read below.
    cached.element = withContext(Dispatchers.IO) {
        service.loadCachedStaff(venueId)
    }
    // When a cache exists, staff appear and loading ends before the network call; tillConfigSaved
    // is true only for this cached list and false for the remote one.
    if (cached.element.isNotEmpty()) {
        activity.applyStaffList(cached.element, tillConfigSaved = true)
        activity.setLoading(false)
        ComponentLogger.log(
            activity,
            ComponentLogger.Component.ConfigSync,
            "LoginActivity: ${cached.element.size} staff user(s) from local cache",
        )
    }

    // Failures are not thrown here; they come back in the returned Result and are handled in
    // onFailure below.
    val result = withContext(Dispatchers.IO) { activity.remoteStaffUsers(venueId) }

    result
        .onSuccess { remote ->
            if (remote.isEmpty()) {
                // For venueId "v1" this gives " (venue_id=v1)"; for null it gives an empty string.
                val venueHint = venueId?.let { " (venue_id=$it)" } ?: ""
                if (activity.shouldBlockAutoTillOpen()) {
                    ComponentLogger.log(
                        activity,
                        ComponentLogger.Component.ConfigSync,
                        "LoginActivity: no staff$venueHint but till recovery active — not opening till",
                    )
                    activity.showTillRecoveryPrompt()
                    activity.showStaffLoadError(
                        activity.getString(R.string.login_till_recovery_no_staff),
                    )
                } else {
                    ComponentLogger.log(
                        activity,
                        ComponentLogger.Component.ConfigSync,
                        "LoginActivity: no PIN staff for venue$venueHint — skipping login",
                    )
                    // The flag is set before skipLoginNoStaffForVenue runs, so the caller's holder
                    // already reflects the navigation.
                    navigatedToPos.element = true
                    activity.skipLoginNoStaffForVenue()
                }
                // In both branches an empty remote list returns without calling onComplete.
                return@onSuccess
            }
            activity.applyStaffList(remote, tillConfigSaved = false)
            activity.hideError()
            ComponentLogger.log(
                activity,
                ComponentLogger.Component.ConfigSync,
                "LoginActivity: refreshed ${remote.size} staff user(s) from server " +
                    "(venue=${venueId ?: "none"})",
            )
            onComplete?.invoke()
        }
        .onFailure { err ->
            if (cached.element.isEmpty()) {
                val msg = err.message ?: activity.getString(R.string.login_staff_load_failed)
                activity.showStaffLoadError(msg, fromToast = showToastOnEmpty)
            } else {
                ComponentLogger.log(
                    activity,
                    ComponentLogger.Component.ConfigSync,
                    "LoginActivity: using cached staff; remote refresh failed: ${err.message}",
                )
                onComplete?.invoke()
            }
        }
}
