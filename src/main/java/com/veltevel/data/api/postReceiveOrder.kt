/*
 * POSTs an order payload to a URL the caller supplies, using the caller's bearer token instead of
 * addAuth. The call has a 60-second timeout. It returns the status code and up to 500 body
 * characters whether or not the call succeeded.
 */
package com.veltevel.data.api

import android.util.Log
import com.veltevel.data.api.HazeSyncApiClient.ReceiveOrderPostResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

suspend fun HazeSyncApiClient.postReceiveOrder(
    postUrl: String,
    payload: JSONObject,
    bearer: String,
): ReceiveOrderPostResult = withContext(Dispatchers.IO) {
    val urlStr = postUrl.trim()
    val json = payload.toString()
    Log.d(
        "HazeSyncApiClient",
        "postReceiveOrder: $urlStr client_txn_id=${payload.optString("client_txn_id", "")}",
    )
    // OkHttp's url() throws IllegalArgumentException when the trimmed string is not a valid http
    // or https URL.
    val req =
        Request.Builder()
            .url(urlStr)
            .addHeader("Authorization", "Bearer $bearer")
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "Flint-POS/1.0")
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
    val resp = client.newCall(req).apply { timeout().timeout(60, TimeUnit.SECONDS) }.execute()
    val text = resp.body?.string().orEmpty()
    // A non-2xx status is only logged here. Callers must check the code in the result.
    if (resp.code !in 200..299) {
        Log.e("HazeSyncApiClient", "postReceiveOrder: ${resp.code} body=${text.take(500)}")
    }
    ReceiveOrderPostResult(resp.code, text.take(500))
}
