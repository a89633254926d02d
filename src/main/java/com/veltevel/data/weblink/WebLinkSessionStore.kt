/*
 * Keeps one paired terminal id and its bearer token in a private SharedPreferences file. The
 * getters trim the stored values and turn blank ones into null. tokenForTid returns the token only
 * for the terminal that was paired, so a token is not reused against another terminal. Writes go
 * through apply(), which updates memory at once and writes to disk in the background.
 */
package com.veltevel.data.weblink

import android.content.Context

/**
 * Persists pairing state.
 */
class WebLinkSessionStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var authToken: String?
        get() = prefs.getString(KEY_AUTH, null)?.trim()?.takeIf { it.isNotEmpty() }
        private set(value) {
            prefs.edit().putString(KEY_AUTH, value?.trim()).apply()
        }

    var pairedTid: String?
        get() = prefs.getString(KEY_TID, null)?.trim()?.takeIf { it.isNotEmpty() }
        private set(value) {
            prefs.edit().putString(KEY_TID, value?.trim()).apply()
        }

    /**
     * Both values go into a single editor, so the terminal id and the token are stored together.
     */
    fun savePairing(tid: String, token: String) {
        prefs.edit()
            .putString(KEY_TID, tid.trim())
            .putString(KEY_AUTH, token.trim())
            .apply()
    }

    fun clear() {
        // Removes every key in this preferences file, which unpairs the device.
        prefs.edit().clear().apply()
    }

    fun tokenForTid(tid: String): String? {
        val want = tid.trim()
        // The requested id is trimmed before comparing, so " T1 " matches a stored "T1". A blank
        // request or a different id gives null.
        if (want.isEmpty() || pairedTid != want) return null
        return authToken
    }

    companion object {
        private const val PREFS = "positive_weblink_session"
        private const val KEY_TID = "paired_tid"
        private const val KEY_AUTH = "auth_token"
    }
}
