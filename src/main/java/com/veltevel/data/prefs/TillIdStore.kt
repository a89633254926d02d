/*
 * Persists this till's identifier in its own private preferences file. The setter trims input and
 * the getter reports blank as null, which isConfigured relies on.
 */
package com.veltevel.data.prefs

import android.content.Context

/**
 * Stores this till's identifier.
 */
class TillIdStore(context: Context) {
    private val prefs = context.getSharedPreferences("haze_till", Context.MODE_PRIVATE)

    var tillId: String?
        get() = prefs.getString(KEY_TILL_ID, null)?.takeIf { it.isNotBlank() }
        set(value) {
            prefs.edit().putString(KEY_TILL_ID, value?.trim()).apply()
        }

    val isConfigured: Boolean get() = !tillId.isNullOrBlank()

    companion object {
        const val KEY_TILL_ID = "till_id"
    }
}
