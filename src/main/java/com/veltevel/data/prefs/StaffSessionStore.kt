/*
 * Records the staff member logged in on this device, or a bypass flag that counts as logged in
 * without a staff member. setSession and setNoStaffBypass each clear the other's state in the same
 * edit. Both use commit, so the values are on disk before they return, while the private property
 * setters use apply.
 */
package com.veltevel.data.prefs

import android.content.Context

import com.veltevel.data.api.StaffUser

/** Persists the logged-in staff member for the device-local cashier session. */
class StaffSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Blank ids read as null, while fullName and role are returned exactly as stored.
     */
    var userId: String?
        get() = prefs.getString(KEY_USER_ID, null)?.takeIf { it.isNotBlank() }
        private set(value) = prefs.edit().putString(KEY_USER_ID, value).apply()

    var fullName: String?
        get() = prefs.getString(KEY_FULL_NAME, null)
        private set(value) = prefs.edit().putString(KEY_FULL_NAME, value).apply()

    var role: String?
        get() = prefs.getString(KEY_ROLE, null)
        private set(value) = prefs.edit().putString(KEY_ROLE, value).apply()

    fun setSession(user: StaffUser) {
        prefs.edit()
            .putBoolean(KEY_NO_STAFF_BYPASS, false)
            .putString(KEY_USER_ID, user.id)
            .putString(KEY_FULL_NAME, user.fullName)
            .putString(KEY_ROLE, user.role)
            .commit()
    }

    fun clearSession() {
        // clear removes every key in this file, including the bypass flag.
        prefs.edit().clear().commit()
    }

    fun setNoStaffBypass() {
        prefs.edit()
            .putBoolean(KEY_NO_STAFF_BYPASS, true)
            .remove(KEY_USER_ID)
            .remove(KEY_FULL_NAME)
            .remove(KEY_ROLE)
            .commit()
    }

    fun isNoStaffBypass(): Boolean = prefs.getBoolean(KEY_NO_STAFF_BYPASS, false)

    /**
     * After setNoStaffBypass this is true while userId is null; after clearSession it is false.
     */
    fun isLoggedIn(): Boolean = isNoStaffBypass() || !userId.isNullOrBlank()

    companion object {
        private const val PREFS_NAME = "haze_staff_session"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_FULL_NAME = "full_name"
        private const val KEY_ROLE = "role"
        private const val KEY_NO_STAFF_BYPASS = "no_staff_bypass"
    }
}
