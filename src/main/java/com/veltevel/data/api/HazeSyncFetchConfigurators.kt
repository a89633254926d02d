/*
 * Fetches the list of configurator JSON objects, optionally filtered by venue, with a GET request
 * run on the IO dispatcher. A 404, any other non-success status, a `success=false` flag or a body
 * that cannot be parsed all produce an empty list instead of an exception. Errors raised by the
 * call itself are not caught here.
 */
package com.veltevel.data.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

@Throws(Exception::class)
suspend fun HazeSyncApiClient.fetchConfigurators(venueId: String?): List<JSONObject> = withContext(Dispatchers.IO) {
    val params = mutableMapOf<String, String>()
    // A null or blank venue leaves out the `venue_id` parameter, so the request is sent
    // unfiltered.
    if (!venueId.isNullOrBlank()) params["venue_id"] = venueId
    val url = buildUrl("configurators", params)
    Log.d("HazeSyncApiClient", "fetchConfigurators: $url")
    val req = Request.Builder()
        .url(url).addAuth()
        .addHeader("Cache-Control", "no-cache, no-store")
        .get()
        .build()
    val resp = client.newCall(req).execute()
    // The body is read before the status checks so the log lines can include it; a missing body
    // becomes an empty string.
    val body = resp.body?.string().orEmpty()
    if (resp.code == 404) {
        Log.w("HazeSyncApiClient", "fetchConfigurators: HTTP 404 (endpoint not deployed yet)")
        return@withContext emptyList()
    }
    if (!resp.isSuccessful) {
        Log.w("HazeSyncApiClient", "fetchConfigurators: HTTP ${resp.code} $body")
        return@withContext emptyList()
    }
    try {
        val json = JSONObject(body)
        // A missing `success` key defaults to true, so a body that has only `data` is accepted.
        if (!json.optBoolean("success", true)) {
            Log.w("HazeSyncApiClient", "fetchConfigurators: success=false")
            return@withContext emptyList()
        }
        val dataArr = json.optJSONArray("data") ?: JSONArray()
        buildList {
            for (i in 0 until dataArr.length()) {
                // Entries that are not objects are skipped; for example, `[{"a":1}, 5]` yields one
                // element.
                val obj = dataArr.optJSONObject(i) ?: continue
                add(obj)
            }
        }
    } catch (e: Exception) {
        // A body that is not a JSON object, such as the empty string left by a missing body, ends
        // up here and yields an empty list.
        Log.e("HazeSyncApiClient", "fetchConfigurators parse error", e)
        emptyList()
    }
}
