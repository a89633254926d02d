/*
 * Builds the sync query parameters: till id and LAN IPv4 address only when nonblank, plus the
 * configured local API port.
 */
package com.veltevel.data.api

import android.content.Context
import com.veltevel.localapi.TillLocalApiController
import com.veltevel.localapi.TillLocalApiPrefs

object SyncDeviceQueryParams {

    /** Query parameters identifying this till and its local API endpoint for sync requests. */
    fun forSyncUrl(context: Context, tillId: String): Map<String, String> =
        buildMap {
            // A blank or whitespace-only till id adds no till_uuid key.
            tillId.trim().takeIf { it.isNotEmpty() }?.let {
                put("till_uuid", it)
            }
            val app = context.applicationContext
            // Omitted when no address is found or it is blank.
            TillLocalApiController.guessLanIpv4()?.trim()?.takeIf { it.isNotEmpty() }?.let {
                put("ip_address", it)
            }
            put("local_api_port", TillLocalApiPrefs(app).port.toString())
        }

}
