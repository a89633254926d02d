/*
 * Checks whether the receipt for a client transaction has been scanned. Any failing status or
 * unparseable body gives false, so false means either not scanned or unknown.
 */
package com.veltevel.data.api

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

fun getReceiptScanStatus(apiClient: HazeSyncApiClient, clientTxnId: String): Boolean {
    val url = apiClient.buildUrl("receipt-scan-status", mapOf("client_txn_id" to clientTxnId))
    Log.d("HazeSyncApiClient", "getReceiptScanStatus: $url")
    val request = apiClient.addAuth(Request.Builder().url(url)).get().build()
    val response = apiClient.client.newCall(request).execute()
    val body = response.body?.string() ?: ""
    if (!response.isSuccessful) {
        Log.w("HazeSyncApiClient", "getReceiptScanStatus: ${response.code} $body")
        return false
    }
    return try {
        val json = JSONObject(body)
        // The fields may sit under data or at the top level.
        val data = json.optJSONObject("data") ?: json
        // The receipt counts as scanned if either scanned or is_scanned is true.
        data.optBoolean("scanned", false) || data.optBoolean("is_scanned", false)
    } catch (e: Exception) {
        Log.w("HazeSyncApiClient", "getReceiptScanStatus parse error", e)
        false
    }
}
