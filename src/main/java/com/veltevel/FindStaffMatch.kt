/*
 * Finds the first locally stored staff user whose POS PIN or ID exactly equals the typed input, or
 * returns null.
 */
package com.veltevel

import com.veltevel.data.api.StaffUser
import com.veltevel.data.db.AppDatabase

internal suspend fun LoginActivity.findStaffMatching(rawInput: String): StaffUser? {
    val entities = AppDatabase.getInstance(applicationContext).staffUserDao().getAll()
    val cachedStaff = entities.map { it.toStaffUser() }
    return cachedStaff.firstOrNull { user ->
        user.posPin == rawInput || user.id == rawInput
    }
}
