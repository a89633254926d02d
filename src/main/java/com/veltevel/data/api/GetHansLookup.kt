/*
 * Asks the server whether a hans digest is registered and returns the flag with the digest the
 * server echoes. Unlike the fetch calls, a failing status or an unparseable body yields null
 * instead of an exception.
 */
package com.veltevel.data.api

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

fun getHansLookup(apiClient: HazeSyncApiClient, hansDigest: String): HazeSyncApiClient.HansLookupResult? {
    val digestTrim = hansDigest.trim()
    // A blank digest returns null without sending any request.
    if (digestTrim.isEmpty()) return null
    val url = apiClient.buildUrl("hans-lookup", mapOf("hans_digest" to digestTrim))
    Log.d("HazeSyncApiClient", "getHansLookup: $url")
    val request = apiClient.addAuth(Request.Builder().url(url)).get().build()
    val response = apiClient.client.newCall(request).execute()
    val body = response.body?.string() ?: ""
    if (!response.isSuccessful) {
        Log.w("HazeSyncApiClient", "getHansLookup: ${response.code} $body")
        return null
    }
    return try {
        val json = JSONObject(body)
        val data = json.optJSONObject("data") ?: json
        val registered = data.optBoolean("registered", false)
        // A missing or blank echoed digest falls back to the trimmed input.
        val digest = data.optString("hans_digest", digestTrim).takeIf { it.isNotBlank() } ?: digestTrim
        HazeSyncApiClient.HansLookupResult(registered, digest)
    } catch (e: Exception) {
        Log.e("HazeSyncApiClient", "getHansLookup parse error", e)
        null
    }
}
