/*
 * Decides whether a throwable comes from local database trouble by checking it and each cause in
 * turn, stopping at the first match.
 */
package com.veltevel.data

import android.database.sqlite.SQLiteException

object TillRecovery {
    fun isLocalDatabaseFailure(t: Throwable): Boolean {
        var current: Throwable? = t
        while (current != null) {
            if (current is SQLiteException) {
                return true
            }
            // A null message becomes empty and never matches, so an IllegalStateException counts
            // only when its text mentions the database, Room or a failed open.
            if (current is IllegalStateException) {
                val message = current.message.orEmpty()
                if (message.contains("database", ignoreCase = true) ||
                    message.contains("Local database", ignoreCase = true) ||
                    message.contains("Room", ignoreCase = true) ||
                    message.contains("Could not open", ignoreCase = true)
                ) {
                    return true
                }
            }
            // Matching by class name also catches exception types that mention SQLite but do not
            // extend SQLiteException.
            val name = current.javaClass.name
            if (name.contains("SQLite", ignoreCase = true) &&
                name.contains("Exception")
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }
}
