/*
 * Uploads a batch of journal events in one authenticated POST, wrapped as {"events":[...]}. It
 * reports the status code, up to 500 characters of the body, and accepted and skipped counts when
 * the response carries them.
 */
package com.veltevel.data.api

import android.util.Log
import com.veltevel.data.api.HazeSyncApiClient.JournalBulkResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

suspend fun HazeSyncApiClient.postJournalBulk(events: List<JSONObject>): JournalBulkResult =
    withContext(Dispatchers.IO) {
        // An empty batch makes no request and reports code 0, which no real HTTP status uses.
        if (events.isEmpty()) return@withContext JournalBulkResult(0, "")
        val url = buildUrl("journal/bulk")
        val arr = JSONArray().apply { events.forEach { put(it) } }
        val body = JSONObject().apply { put("events", arr) }
        val json = body.toString()
        val req =
            addAuth(Request.Builder().url(url))
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
        // timeout() on the Call bounds the whole call to 120 seconds, for this request only.
        val resp = client.newCall(req).apply { timeout().timeout(120, TimeUnit.SECONDS) }.execute()
        val text = resp.body?.string().orEmpty()
        if (resp.code !in 200..299) {
            Log.e("HazeSyncApiClient", "postJournalBulk: ${resp.code} body=${text.take(500)}")
            return@withContext JournalBulkResult(resp.code, text.take(500))
        }
        val (accepted, skipped) =
            try {
                val o = JSONObject(text)
                // "count" wins over "accepted", and negative or missing values become null.
                // Example: {"count":3,"skipped":1} gives 3 and 1. {"count":-1,"accepted":5} gives
                // null, because "count" is present.
                val acc = o.optInt("count", o.optInt("accepted", -1)).takeIf { it >= 0 }
                val skp = o.optInt("skipped", -1).takeIf { it >= 0 }
                acc to skp
            } catch (e: Exception) {
                // A 2xx body that is not JSON still returns its code and text, with both counts
                // null.
                null to null
            }
        JournalBulkResult(resp.code, text.take(500), accepted, skipped)
    }
