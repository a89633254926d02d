/*
 * Fetches a venue's stored-sales changes since a given point with an authenticated GET and returns
 * the rows together with the server's time. A failing status is passed to throwOnError before any
 * parsing.
 */
package com.veltevel.data.api

import android.util.Log
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

suspend fun fetchStoredSalesChanges(
    apiClient: HazeSyncApiClient,
    venueId: String,
    since: String
): HazeSyncApiClient.StoredSalesChangesResult {
    val params = mapOf("venue_id" to venueId, "since" to since)
    val url = apiClient.buildUrl("stored-sales/changes", params)
    Log.d("HazeSyncApiClient", "fetchStoredSalesChanges: $url")
    val request = apiClient.addAuth(Request.Builder().url(url)).get().build()
    val response = apiClient.client.newCall(request).execute()
    val body = response.body?.string() ?: ""
    if (!response.isSuccessful) {
        apiClient.throwOnError(response.code, body, "stored-sales/changes")
    }
    val root = JSONObject(body)
    // Rows come from data, else from result, else from an empty array.
    val array = root.optJSONArray("data") ?: root.optJSONArray("result") ?: JSONArray()
    val list = mutableListOf<JSONObject>()
    for (i in 0 until array.length()) {
        // Entries that are not JSON objects are skipped.
        array.optJSONObject(i)?.let { list.add(it) }
    }
    // A missing or blank server_time becomes null.
    val serverTime = root.optString("server_time", "").takeIf { s -> s.isNotBlank() }
    return HazeSyncApiClient.StoredSalesChangesResult(list, serverTime)
}
