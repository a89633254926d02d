/*
 * Registers a digest against a phone number by POSTing JSON with auth on the IO dispatcher. It
 * returns true only when the status is successful and the body does not explicitly report failure.
 * Both values are trimmed, and if either is blank it returns false without sending anything.
 */
package com.veltevel.data.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun HazeSyncApiClient.postHansRegister(hansDigest: String, phoneNumber: String): Boolean =
    withContext(Dispatchers.IO) {
        val d = hansDigest.trim()
        val p = phoneNumber.trim()
        if (d.isEmpty() || p.isEmpty()) return@withContext false
        val url = buildUrl("hans-register")
        val body =
            JSONObject().apply {
                put("hans_digest", d)
                put("phone_number", p)
                // The same trimmed phone value is sent under both the phone_number and phone keys.
                put("phone", p)
            }
        // Only the first 12 characters of the digest are logged.
        Log.d("HazeSyncApiClient", "postHansRegister: $url digest=${d.take(12)}…")
        val req =
            addAuth(Request.Builder().url(url))
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
        val resp = client.newCall(req).execute()
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            Log.w("HazeSyncApiClient", "postHansRegister: ${resp.code} $text")
            return@withContext false
        }
        // A body that is not JSON still counts as success.
        try {
            val json = JSONObject(text)
            // Only an explicit false rejects the call. {"success":false} gives false, while {} or
            // {"success":true} falls through to true.
            if (json.has("success") && !json.optBoolean("success")) return@withContext false
        } catch (e: Exception) {
        }
        true
    }
