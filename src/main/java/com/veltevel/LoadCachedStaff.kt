/*
 * Thin wrapper that returns the staff list StaffSyncService has cached for the given venue.
 */
package com.veltevel

import com.veltevel.data.api.StaffUser
import com.veltevel.data.sync.StaffSyncService

internal suspend fun loadCachedStaffUsers(
    staffSync: StaffSyncService,
    venueId: String,
): List<StaffUser> = staffSync.loadCachedStaff(venueId)
