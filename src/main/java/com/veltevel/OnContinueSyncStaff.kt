/*
 * Delegates staff sync to syncStaffForTill; of the config, only venueId is passed.
 */
package com.veltevel

import com.veltevel.data.api.TillConfigApi

private suspend fun TillIdActivity.onContinueSyncStaff(
    apiBaseUrl: String,
    token: String,
    tillId: String,
    config: TillConfigApi.TillConfig,
) {
    syncStaffForTill(apiBaseUrl, token, tillId, config.venueId)
}
