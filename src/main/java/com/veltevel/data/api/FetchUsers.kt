/*
 * Loads the staff list, optionally for one venue, and turns each row into a StaffUser. HTTP
 * failures go to throwOnError outside the try. Parse failures and a false success flag are wrapped
 * as "Invalid users response". After parsing, the counts are logged, and when an app context is
 * set they are also written to the ConfigSync component log.
 */
package com.veltevel.data.api

import android.util.Log
import com.veltevel.data.log.ComponentLogger
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

fun fetchUsers(apiClient: HazeSyncApiClient, venueId: String?): List<StaffUser> {
    val params = mutableMapOf<String, String>()
    if (!venueId.isNullOrBlank()) {
        params["venue_id"] = venueId
    }
    val url = apiClient.buildUrl("users", params)
    Log.d("HazeSyncApiClient", "fetchUsers: $url")
    val request = apiClient.addAuth(Request.Builder().url(url)).get().build()

    val call = apiClient.client.newCall(request)
    // Only this call gets a 25-second limit on the whole call.
    call.timeout().timeout(25, TimeUnit.SECONDS)
    val response = call.execute()
    val body = response.body?.string() ?: ""
    if (!response.isSuccessful) {
        Log.e("HazeSyncApiClient", "fetchUsers: ${response.code} $body")
        apiClient.throwOnError(response.code, body, "users")
    }
    return try {
        val json = JSONObject(body)
        // A body without a success field counts as successful.
        if (!json.optBoolean("success", true)) {
            throw Exception(json.optString("error", "users request failed"))
        }
        // -1 marks an absent count, so the summary falls back to the array length.
        val apiCount = json.optInt("count", -1)
        val dataArr = json.optJSONArray("data") ?: JSONArray()
        val users = mutableListOf<StaffUser>()
        for (i in 0 until dataArr.length()) {
            dataArr.optJSONObject(i)?.let { obj ->
                StaffUser.fromJson(obj, i)?.let { users.add(it) }
            }
        }
        val summary = if (apiCount >= 0) "apiCount=$apiCount" else "dataLen=${dataArr.length()}"
        Log.d(
            "HazeSyncApiClient",
            "fetchUsers: parsed ${users.size} staff ($summary) venueId=${venueId ?: "none"}"
        )
        apiClient.appContext?.applicationContext?.let { app ->
            ComponentLogger.log(
                app,
                ComponentLogger.Component.ConfigSync,
                "fetchUsers: $url → HTTP ${response.code}, $summary, parsed=${users.size}"
            )
            // Flags a reply such as count=3 with zero parsed users and logs the first 400
            // characters of the body.
            if (apiCount > 0 && users.isEmpty()) {
                ComponentLogger.log(
                    app,
                    ComponentLogger.Component.ConfigSync,
                    "fetchUsers: API count=$apiCount but parsed=0 — each row needs pos_pin; check id/full_name in response. Body: ${body.take(400)}"
                )
            }
        }
        users
    } catch (e: Exception) {
        // Messages starting with users: pass through unchanged. All others, including the
        // success=false error, are wrapped.
        if (e.message?.startsWith("users:") == true) throw e
        Log.e("HazeSyncApiClient", "fetchUsers parse error", e)
        throw Exception("Invalid users response", e)
    }
}
