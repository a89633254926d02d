/*
 * Fetches the prefix rules for one venue on the IO dispatcher and turns each JSON object in the
 * response into a `PrefixRule`. Non-success HTTP statuses go to `throwOnError`. Parse failures are
 * rethrown as a wrapped exception rather than giving an empty list.
 */
package com.veltevel.data.api

import android.util.Log
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefix.PrefixRule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

@Throws(Exception::class)
suspend fun HazeSyncApiClient.fetchPrefixes(venueId: String): List<PrefixRule> = withContext(Dispatchers.IO) {
    val vid = venueId.trim()
    // A blank venue id returns an empty list before any request is built.
    if (vid.isEmpty()) return@withContext emptyList()
    val params = mapOf("venue_id" to vid)
    val url = buildUrl("prefixes", params)
    Log.d("HazeSyncApiClient", "fetchPrefixes: $url")
    val req = Request.Builder()
        .url(url).addAuth()
        .get()
        .build()
    val resp = client.newCall(req).execute()
    val body = resp.body?.string().orEmpty()
    if (!resp.isSuccessful) {
        Log.e("HazeSyncApiClient", "fetchPrefixes: ${resp.code} $body")
        throwOnError(resp.code, body, "prefixes")
    }
    try {
        val root = JSONObject(body)
        if (!root.optBoolean("success", true)) {
            // The default message contains "prefixes", so the catch below rethrows it unchanged. A
            // server error text without that word is instead wrapped as "Invalid prefixes
            // response".
            throw Exception(root.optString("error", "prefixes request failed"))
        }
        // `data` may be an array or a single object, which is wrapped into a one-element array.
        // Failing both, the array under `result` is used, or an empty array if there is none.
        val arr: JSONArray = when (val data = root.opt("data")) {
            is JSONArray -> data
            is JSONObject -> JSONArray().put(data)
            else -> root.optJSONArray("result") ?: JSONArray()
        }
        // Entries that are not objects, and any null results from `fromJson`, are dropped.
        val rules = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { PrefixRule.fromJson(it) }
        }
        // The component log entry is written only when `appContext` is set.
        appContext?.applicationContext?.let { ctx ->
            ComponentLogger.log(
                ctx,
                ComponentLogger.Component.ConfigSync,
                "fetchPrefixes: $url → HTTP ${resp.code}, parsed=${rules.size}"
            )
        }
        rules
    } catch (e: Exception) {
        if (e.message?.contains("prefixes") == true) throw e
        Log.e("HazeSyncApiClient", "fetchPrefixes parse error", e)
        throw Exception("Invalid prefixes response", e)
    }
}
