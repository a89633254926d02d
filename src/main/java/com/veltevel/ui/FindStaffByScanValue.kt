/*
 * Resolves a scanned value to the first staff user whose posPin or id equals it; empty input
 * returns null.
 */
package com.veltevel.ui

import com.veltevel.data.api.StaffUser
import com.veltevel.data.entities.StaffUserEntity

internal suspend fun ProductListViewModel.findStaffByScanValue(value: String): StaffUser? {
    if (value.isEmpty()) return null
    return db.staffUserDao().getAll().map(StaffUserEntity::toStaffUser)
        .firstOrNull { it.posPin == value || it.id == value }
}
