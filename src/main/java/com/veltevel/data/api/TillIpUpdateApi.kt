/*
 * Sends one till's LAN address, local API port and optional gateway and printer links to a cloud
 * function as a JSON POST. update() checks the Update, returns early when there is no till id or
 * nothing to send, builds the endpoint with buildUrl, assembles the body and runs the blocking
 * call on the IO dispatcher. Every outcome, including thrown network errors, comes back as a
 * Result.
 */
package com.veltevel.data.api

import android.util.Log

import com.veltevel.data.network.SharedHttpClient
import com.veltevel.data.prefs.SyncTokenStore

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Posts a till's LAN address, and optional gateway and printer links, to the
 * updateTillIp cloud function.
 */
class TillIpUpdateApi(
    private val syncBaseUrl: String,
    private val accessToken: String
) {
    /**
     * httpCode is the server status; it is 0 when nothing was sent, 400 for a blank till id
     * rejected locally, and -1 when the call threw.
     */
    data class Result(val ok: Boolean, val httpCode: Int, val error: String? = null)

    data class Update(
            val tillId: String,
            val ipAddress: String? = null,
            val localApiPort: String? = null,
            val gatewayTillId: String? = null,
            val gatewayHost: String? = null,
            val printerId: String? = null,
            val printerConnectionAddress: String? = null
    ) {
        /**
         * A gateway or printer counts only when both of its fields are non-blank, so a printerId
         * without an address alone gives false.
         */
        fun hasTargets(): Boolean =
                !ipAddress.isNullOrBlank() ||
                        !localApiPort.isNullOrBlank() ||
                        (!gatewayTillId.isNullOrBlank() && !gatewayHost.isNullOrBlank()) ||
                        (!printerId.isNullOrBlank() && !printerConnectionAddress.isNullOrBlank())
    }

    suspend fun update(update: Update): Result = withContext(Dispatchers.IO) {
        val tillId = update.tillId
        if (tillId.isBlank()) return@withContext Result(false, 400, "Missing till_id")
        // An empty update is reported as success with code 0, so callers can treat it as a no-op.
        if (!update.hasTargets()) return@withContext Result(true, 0, "nothing to send")

        val url = buildUrl(syncBaseUrl)
        val json = JSONObject().apply {
            put("till_id", tillId)
            // The IP and port are sent untrimmed and left out when blank.
            update.ipAddress?.takeIf { it.isNotBlank() }?.let { put("ip_address", it) }
            update.localApiPort?.takeIf { it.isNotBlank() }?.let { put("local_api_port", it) }
            // The values are trimmed, and each nested object is added only when both of its halves
            // are non-empty, which matches hasTargets.
            val gid = update.gatewayTillId?.trim().orEmpty()
            val ghost = update.gatewayHost?.trim().orEmpty()
            if (gid.isNotEmpty() && ghost.isNotEmpty()) {
                put("gateway", JSONObject().apply {
                    put("gateway_till_id", gid)
                    put("host", ghost)
                })
            }
            val pid = update.printerId?.trim().orEmpty()
            val paddr = update.printerConnectionAddress?.trim().orEmpty()
            if (pid.isNotEmpty() && paddr.isNotEmpty()) {
                put("printer", JSONObject().apply {
                    put("printer_id", pid)
                    put("connection_address", paddr)
                })
            }
        }

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "Till-App/1.0")
            .post(json.toString().toRequestBody(JSON_MEDIA))
            .build()

        try {
            val response = SharedHttpClient.getInstance().newCall(request).execute()
            val body = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                Log.i(TAG, "updateTillIp HTTP ${response.code} $url body=${json.toString().take(240)}")
                Result(true, response.code)
            } else {
                // Uses the server's JSON error or message field, or the status code when neither
                // gives text.
                val err = errorFromBody(body).ifBlank { "HTTP ${response.code}" }
                Log.w(TAG, "updateTillIp HTTP ${response.code} $url — $err")
                Result(false, response.code, err)
            }
        } catch (e: Exception) {
            Log.w(TAG, "updateTillIp failed $url", e)
            Result(false, -1, e.message)
        }
    }

    companion object {
        private const val TAG = "TillIpUpdateApi"
        const val FUNCTION_PATH = "/api/functions/updateTillIp"
        const val QUERY_PATH = "till-ip/update"
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        fun buildUrl(syncBaseUrl: String): String {
            val raw = SyncTokenStore.normalizeSyncBaseUrl(syncBaseUrl) ?: "https://cloud.example"
            val base = raw.trimEnd('/')
            val fnRoot = when {
                // ".../syncApi" becomes ".../updateTillIp"
                base.endsWith("/syncApi", ignoreCase = true) ->
                    base.dropLast("syncApi".length) + "updateTillIp"
                base.contains("/functions/updateTillIp", ignoreCase = true) -> base
                base.endsWith("/functions", ignoreCase = true) -> "$base/updateTillIp"
                else -> "$base$FUNCTION_PATH"
            }
            // Encoding turns the slash into %2F, and this step puts it back, so the query reads
            // path=till-ip/update.
            val encoded = URLEncoder.encode(QUERY_PATH, "UTF-8")
                .replace("+", "%20")
                .replace("%2F", "/")
            return "$fnRoot?path=$encoded"
        }

        /**
         * A JSON body with neither field gives an empty string, so the caller uses the status
         * instead. A body that is not JSON is returned cut to 200 characters.
         */
        private fun errorFromBody(body: String): String =
            try {
                val o = JSONObject(body)
                o.optString("error").ifBlank { o.optString("message") }
            } catch (_: Exception) {
                body.take(200)
            }
    }
}
