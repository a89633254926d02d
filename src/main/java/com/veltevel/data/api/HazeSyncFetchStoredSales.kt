/*
 * Fetches the stored sales for a venue and status, optionally limited to one stored-sale group,
 * with a GET request on the IO dispatcher. A non-success status is passed to `throwOnError`, and
 * the body is turned into a list by `parseArrayFromResponse`.
 */
package com.veltevel.data.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

@Throws(Exception::class)
suspend fun HazeSyncApiClient.fetchStoredSales(
    venueId: String,
    status: String,
    storedSaleGroupId: String?,
): List<JSONObject> = withContext(Dispatchers.IO) {
    // `venueId` and `status` are sent as given, with no trimming or blank check.
    val params = mutableMapOf("venue_id" to venueId, "status" to status)
    // A null or blank group id leaves out the `stored_sale_group_id` filter.
    storedSaleGroupId?.takeIf { it.isNotBlank() }?.let { params["stored_sale_group_id"] = it }
    val url = buildUrl("stored-sales", params)
    Log.d("HazeSyncApiClient", "fetchStoredSales: $url")
    val req = Request.Builder().url(url).addAuth().get().build()
    val resp = client.newCall(req).execute()
    val body = resp.body?.string().orEmpty()
    if (!resp.isSuccessful) throwOnError(resp.code, body, "stored-sales")
    parseArrayFromResponse(body)
}
