/*
 * Fetches up to limit transactions, optionally for one venue, with an authenticated GET and
 * returns the rows parsed by parseArrayFromResponse. A failing status is handed to throwOnError
 * first.
 */
package com.veltevel.data.api

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

fun fetchTransactions(apiClient: HazeSyncApiClient, limit: Int, venueId: String?): List<JSONObject> {
    val params = mutableMapOf("limit" to limit.toString())
    // A null or blank venueId sends no venue_id filter.
    if (!venueId.isNullOrBlank()) params["venue_id"] = venueId
    val url = apiClient.buildUrl("transactions", params)
    Log.d("HazeSyncApiClient", "fetchTransactions: $url")
    val request = apiClient.addAuth(Request.Builder().url(url)).get().build()
    val response = apiClient.client.newCall(request).execute()
    val body = response.body?.string() ?: ""
    if (!response.isSuccessful) apiClient.throwOnError(response.code, body, "transactions")
    return apiClient.parseArrayFromResponse(body)
}
