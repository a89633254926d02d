/*
 * Keeps one sync cursor string per venue in a private preferences file, with one key per venue id.
 * Blank and missing cursors both read back as null.
 */
package com.veltevel.data.prefs

import android.content.Context

/** Per-venue table sync cursor. */
class TableSyncSinceStore(context: Context) {

    private val prefs = context.getSharedPreferences("haze_tables_sync", Context.MODE_PRIVATE)

    fun getSince(venueId: String): String? {
        return prefs.getString(key(venueId), null)?.takeIf { it.isNotBlank() }
    }

    fun setSince(venueId: String, since: String?) {
        // Null or blank removes the entry, so getSince then returns null.
        if (since.isNullOrBlank()) {
            prefs.edit().remove(key(venueId)).apply()
        } else {
            prefs.edit().putString(key(venueId), since).apply()
        }
    }

    fun clearSince(venueId: String) {
        setSince(venueId, null)
    }

    private fun key(venueId: String) = "tables_since_$venueId"
}
