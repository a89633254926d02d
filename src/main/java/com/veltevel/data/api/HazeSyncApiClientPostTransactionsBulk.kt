/*
 * Sends a batch of transaction JSON objects in one authenticated POST and turns the HTTP outcome
 * into a per-payload sent/failed list plus optional server counts. postTransactionsBulk builds the
 * request body or takes a caller-supplied one, hands the network work to postBody, and reads count
 * and skipped from the response on a 2xx status.
 */
package com.veltevel.data.api

import android.util.Log
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Posts the payloads to `transactions/bulk` in one request. A 2xx response
 * marks every payload as sent; any other status marks every payload as failed.
 */
internal fun postTransactionsBulk(
  client: HazeSyncApiClient,
  payloads: List<JSONObject>,
  prebuiltBody: String? = null,
): HazeSyncApiClient.BulkPostResult {
  // Empty input makes no network call and reports status 0.
  if (payloads.isEmpty()) return HazeSyncApiClient.BulkPostResult(emptyList(), 0, "")
  val url = client.buildUrl("transactions/bulk")
  val txns = JSONArray().apply { payloads.forEach { put(it) } }
  val jsonMediaType = "application/json".toMediaType()
  Log.d("HazeSyncApiClient", "postTransactionsBulk: $url (${payloads.size} txns)")
  // A non-null prebuiltBody is sent as is, so the payloads then only set the length of the result
  // list.
  val body = prebuiltBody ?: JSONObject().apply {
    put("transactions", txns)
  }.toString()
  val (status, respBody) = postBody(client, url, jsonMediaType, body)
  return if (status in 200..299) {
    try {
      val j = JSONObject(respBody)
      // A missing or negative value becomes null and is logged as "?"; for example, {"count":3}
      // gives inserted=3 and skipped=null.
      val inserted = j.optInt("count", -1).takeIf { it >= 0 }
      val skipped = j.optInt("skipped", -1).takeIf { it >= 0 }
      Log.d(
        "HazeSyncApiClient",
        "postTransactionsBulk: HTTP $status inserted=${inserted ?: "?"} skipped=${skipped ?: "?"} body=${respBody.take(500)}"
      )
      HazeSyncApiClient.BulkPostResult(payloads.map { true }, status, respBody.take(500), inserted, skipped)
    } catch (e: Exception) {
      Log.d("HazeSyncApiClient", "postTransactionsBulk: HTTP $status (parse failed) body=${respBody.take(500)}")
      HazeSyncApiClient.BulkPostResult(payloads.map { true }, status, respBody.take(500))
    }
  } else {
    Log.e("HazeSyncApiClient", "postTransactionsBulk: $status body=${respBody.take(500)}")
    HazeSyncApiClient.BulkPostResult(payloads.map { false }, status, respBody.take(500))
  }
}

private fun postBody(
  client: HazeSyncApiClient,
  url: String,
  jsonMediaType: MediaType,
  body: String,
): Pair<Int, String> {
  val req =
    client
      .addAuth(Request.Builder().url(url))
      .post(body.toRequestBody(jsonMediaType))
      .build()
  val call = client.client.newCall(req)
  // This limits the whole call to 120 seconds for this request.
  call.timeout().timeout(120, TimeUnit.SECONDS)
  // This blocks the calling thread, and an IOException from it propagates out of
  // postTransactionsBulk.
  val res = call.execute()
  return res.code to (res.body?.string() ?: "")
}
