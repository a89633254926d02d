package com.veltevel.data.api

import android.content.Context
import android.util.Log
import com.veltevel.data.network.SharedHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class TillConfigApi(
    private val baseUrl: String,
    private val accessToken: String,
    private val appContext: Context? = null
) {
    companion object {
        private const val TAG = "TillConfigApi"
    }

    private val client: OkHttpClient = SharedHttpClient.getInstance()

    /**
     * Runs the blocking call on the IO dispatcher and throws an Exception with a user-facing
     * message for every failure, so callers need only show e.message.
     */
    suspend fun fetchConfig(tillId: String): TillConfig = withContext(Dispatchers.IO) {
        // The endpoint is addressed through query params (path, till_id, device params).
        val base = baseUrl.trimEnd('/')
        val baseWithSyncApi = if (base.endsWith("syncApi", ignoreCase = true)) {
            base
        } else {
            "$base/api/functions/syncApi"
        }
        val params = linkedMapOf<String, String>(
            "path" to "config",
            "till_id" to tillId
        )
        // Device params are added only when a context was given. A key they share with path or
        // till_id replaces that value but keeps its place in the order.
        appContext?.applicationContext?.let { ctx ->
            params += SyncDeviceQueryParams.forSyncUrl(ctx, tillId)
        }
        // Blank values are dropped and only values are URL-encoded, so till_id "A 1" is sent as
        // "till_id=A+1".
        val query = params.entries
            .filter { it.value.isNotBlank() }
            .joinToString("&") { "${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}" }
        val url = "$baseWithSyncApi?$query"
        Log.d(TAG, "fetchConfig: tillId=$tillId url=$url")

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "Flint-POS/1.0")
            .get()
            .build()

        val response = client.newCall(request).execute()
        // A missing body becomes "{}", so a successful empty reply is parsed as an empty object.
        val bodyString = response.body?.string() ?: "{}"
        Log.d(TAG, "fetchConfig: responseCode=${response.code} body=${bodyString.take(500)}")

        if (response.code == 401) {
            throw Exception("Unauthorized – check your sync token")
        }
        if (!response.isSuccessful) {
            val errorDetail = try { JSONObject(bodyString).optString("error", "").takeIf { it.isNotBlank() }
                ?: JSONObject(bodyString).optString("message", "").takeIf { it.isNotBlank() } } catch (_: Exception) { null }
            Log.e(TAG, "fetchConfig failed: code=${response.code} detail=$errorDetail url=$url body=$bodyString")
            val userMessage = when (response.code) {
                404 -> "Till ID '$tillId' not found. Create the till in Flint backoffice first, or scan the setup QR."
                401 -> "Unauthorized – check sync token (Manager → Sync)."
                in 500..599 -> "Server error (${response.code})."
                else -> "Config fetch failed: ${response.code}${if (errorDetail != null) " – $errorDetail" else ""}"
            }
            throw Exception(userMessage)
        }

        // Checked before JSON parsing so a wrong URL yields a hint about the URL, not a parse
        // error.
        if (bodyString.trimStart().startsWith("<")) {
            throw Exception("Server returned HTML instead of JSON. Check Sync URL in Admin.")
        }
        val json = try {
            JSONObject(bodyString)
        } catch (e: Exception) {
            throw Exception("Invalid response from server. Check Sync URL in Admin.")
        }
        try {
            val tillConfig = parseTillConfigFromResponse(json)
            enrichGatewayFromTills(tillConfig)
        } catch (e: NullPointerException) {
            Log.e(TAG, "fetchConfig NPE. Response body: ${bodyString.take(1000)}", e)
            throw Exception("Config parse error (NPE). Check API response format. See log for response body.")
        } catch (e: Exception) {
            // Messages containing "Invalid config" pass through unwrapped. Every other failure is
            // wrapped with a format hint.
            if (e.message?.contains("Invalid config") == true) throw e
            Log.e(TAG, "fetchConfig parse error. Response body: ${bodyString.take(1000)}", e)
            throw Exception("Config parse error: ${e.message}. Check API response format.")
        }
    }

    /** Parses a TillConfig from a JSON response. Uses same logic as fetchConfig. */
    @Throws(Exception::class)
    fun parseTillConfigFromResponse(obj: JSONObject): TillConfig =
        parseConfig(obj)

}
