/*
 * Wraps a payment terminal's REST interface in blocking OkHttp calls. pair exchanges a pairing
 * code for a bearer token, and the caller passes that token to startTransaction, pollTransaction
 * and cancelInFlight. startTransaction returns the UTI that pollTransaction needs. Every URL
 * starts from a base built once from the address, and each carries the terminal id as a query
 * parameter. pair, start and poll throw WebLinkException on non-2xx replies, with up to 200
 * characters of the body; cancel only logs the reply.
 */
package com.veltevel.data.weblink

import android.util.Log
import com.veltevel.data.network.SharedHttpClient
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class WebLinkApiClient(
    private val address: String,
    private val tid: String
) {
    private val client: OkHttpClient = SharedHttpClient.instanceRelaxedSsl
    private val baseRestUrl = buildRestBase(address)

    fun pair(pairingCode: String): String {
        val code = pairingCode.trim()
        // The code is trimmed first, so a whitespace-only code fails here with
        // IllegalArgumentException before any request is made.
        require(code.isNotEmpty()) { "Pairing code required" }
        val url = "$baseRestUrl/pair?" + query(
            "tid" to tid,
            "pairingCode" to code
        )
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Content-Type", "application/json")
            .header("User-Agent", "Flint-POS/1.0")
            .build()
        // The pairing code is left out of the log.
        Log.d(TAG, "pair GET $baseRestUrl/pair")
        // execute() blocks the calling thread. use closes the response even when the failure
        // branch throws, and the body is read before the status check so the error message can
        // quote it.
        return client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw WebLinkException("Pair failed HTTP ${response.code}: ${body.take(200)}")
            }
            parseAuthToken(body)
        }
    }

    fun startTransaction(
        authToken: String,
        transType: String,
        amountMinor: Long,
        reference: String,
        disablePrinting: Boolean = true
    ): String {
        require(amountMinor > 0) { "Amount must be greater than zero" }
        // disablePrinting is sent both as this query parameter and as a request header further
        // down.
        val url = "$baseRestUrl/transaction?" + query(
            "tid" to tid,
            "disablePrinting" to disablePrinting.toString()
        )
        val payload = JSONObject().apply {
            put("transType", transType)
            put("amountTrans", amountMinor)
            // Gratuity and cashback are always sent as zero; only amountTrans carries the caller's
            // amount.
            put("amountGratuity", 0)
            put("amountCashback", 0)
            // References longer than 64 characters are cut to their first 64; shorter ones pass
            // unchanged.
            put("reference", reference.take(64))
        }
        val request = Request.Builder()
            .url(url)
            .post(payload.toString().toRequestBody(JSON))
            .header("Authorization", "Bearer $authToken")
            .header("Content-Type", "application/json")
            .header("disablePrinting", disablePrinting.toString())
            .header("User-Agent", "Flint-POS/1.0")
            .build()
        Log.d(TAG, "startTransaction POST $url body=$payload")
        return client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw WebLinkException("Start transaction failed HTTP ${response.code}: ${body.take(200)}")
            }
            val json = parseJsonObject(body)
            // optString returns "" for a missing key, so the lower-case key is tried, then the
            // upper-case one; if both are blank, the result is "" and the next check throws.
            val uti = json.optString("uti").takeIf { it.isNotBlank() }
                ?: json.optString("UTI").takeIf { it.isNotBlank() }
                ?: ""
            if (uti.isBlank()) {
                throw WebLinkException("WebLink did not return UTI: ${body.take(200)}")
            }
            uti
        }
    }

    /**
     * Returns the whole parsed body without reading any status field, and an empty body gives an
     * empty object, so deciding whether the transaction has finished is up to the caller.
     */
    fun pollTransaction(authToken: String, uti: String): JSONObject {
        val url = "$baseRestUrl/transaction?" + query(
            "tid" to tid,
            "uti" to uti
        )
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Authorization", "Bearer $authToken")
            .header("Content-Type", "application/json")
            .header("User-Agent", "Flint-POS/1.0")
            .build()
        return client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw WebLinkException("Poll failed HTTP ${response.code}: ${body.take(200)}")
            }
            parseJsonObject(body)
        }
    }

    /**
     * The DELETE names only the terminal id, not a UTI. A non-2xx reply does not throw, but
     * IOException from execute still reaches the caller.
     */
    fun cancelInFlight(authToken: String) {
        val url = "$baseRestUrl/transaction?" + query("tid" to tid)
        val request = Request.Builder()
            .url(url)
            .delete()
            .header("Authorization", "Bearer $authToken")
            .header("User-Agent", "Flint-POS/1.0")
            .build()
        Log.d(TAG, "cancel DELETE $url")
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            Log.d(TAG, "cancel HTTP ${response.code} ${body.take(120)}")
        }
    }

    private fun parseAuthToken(body: String): String {
        val trimmed = body.trim()
        if (trimmed.startsWith("{")) {
            val json = JSONObject(trimmed)
            // forEach is inline, so return it exits parseAuthToken with the first non-blank value,
            // in list order.
            listOf("authToken", "auth_token", "token", "authcode", "authCode", "bearer", "access_token")
                .forEach { key ->
                    json.optString(key).trim().takeIf { it.isNotEmpty() }?.let { return it }
                }
            // Checked only when no top-level key matched; the nested object is searched with a
            // shorter key list.
            json.optJSONObject("data")?.let { nested ->
                listOf("authToken", "token", "authcode").forEach { key ->
                    nested.optString(key).trim().takeIf { it.isNotEmpty() }?.let { return it }
                }
            }
        }
        // A body that is not a JSON object is taken whole as the token when it has at least eight
        // characters and no '<'; e.g. "abc12345" is returned, while "abc" or an HTML page throws.
        if (trimmed.length >= 8 && !trimmed.contains('<')) {
            return trimmed
        }
        throw WebLinkException("Could not parse pairing auth token")
    }

    /**
     * An empty or blank body gives an empty object; text that is not valid JSON throws
     * JSONException, not WebLinkException.
     */
    private fun parseJsonObject(body: String): JSONObject {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) {
            return JSONObject()
        }
        return JSONObject(trimmed)
    }

    private fun query(vararg pairs: Pair<String, String>): String {
        // Keys and values are form-encoded, so a space becomes '+' and '&' becomes %26.
        return pairs.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
    }

    companion object {
        private const val TAG = "WebLinkApi"
        private val JSON = "application/json".toMediaType()

        fun buildRestBase(address: String): String {
            val host = address.trim()
                .removePrefix("https://")
                .removePrefix("http://")
                .trimEnd('/')
            return "https://$host/POSitiveWebLink/1.0.0/rest"
        }
    }
}
