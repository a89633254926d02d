/*
 * Sends JSON requests to a payment agent and to a cashier callback server, and reports every
 * outcome as a JsonHttpResult instead of throwing. Agent calls build their URLs from
 * prefs.agentBaseUrl() and take the till id and API key headers from the same prefs through
 * applyAgentAuth. Callback calls take the base URL and key as arguments. Every request passes
 * through get or post into execute, which blocks on this class's client, so callers must run off
 * the Android main thread.
 */
package com.veltevel.data.agent

import android.util.Log
import com.veltevel.data.network.SharedHttpClient
import com.veltevel.localapi.TillLocalApiPrefs
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Outbound calls to the payment agent and the cashier app progress / result webhooks. */
class PaymentAgentClient(
    private val prefs: TillLocalApiPrefs,
) {
    /**
     * newBuilder keeps the shared client's connection pool and dispatcher and changes only the
     * timeouts for these calls.
     */
    private val http: OkHttpClient = SharedHttpClient.instance.newBuilder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    fun startPayment(request: PaymentAgentStartRequest): JsonHttpResult {
        val body = JSONObject()
            .put("trans_uuid", request.transUuid)
            .put("type", request.type.wire)
            .put("amount", request.amount)
            .put("currency", request.currency)
            .put("timeout_seconds", request.timeoutSeconds)
        // Optional fields are left out of the body rather than sent as JSON null, so the agent
        // sees a key only when a value exists.
        request.callbackBaseUrl?.let { body.put("callback_base_url", it) }
        request.callbackApiKey?.let { body.put("callback_api_key", it) }
        request.tillId?.let { body.put("till_id", it) }
        request.tillName?.let { body.put("till_name", it) }
        request.reference?.let { body.put("reference", it) }
        // One gateway till id is written under two keys in the same body.
        request.gatewayTillId?.let {
            body.put("gateway_till_id", it)
            body.put("flint_gateway_till_id", it)
        }
        body.put("discount_amount", request.discountAmount)
        request.description?.let { body.put("description", it) }
        return post(
            "${prefs.agentBaseUrl()}/api/v1/agent/payments",
            body = body,
            agentCall = true,
        )
    }

    /**
     * The id is trimmed and put into the path as is. The gateway till id is URL-encoded into the
     * query only when it is non-blank, e.g. "till 7" becomes gateway_till_id=till+7.
     */
    fun getStatus(transUuid: String): JsonHttpResult {
        val encoded = transUuid.trim()
        val url = "${prefs.agentBaseUrl()}/api/v1/agent/payments/$encoded"
        val gatewayTillId = prefs.gatewayTillId
        return get(
            if (!gatewayTillId.isNullOrBlank()) {
                "$url?gateway_till_id=${URLEncoder.encode(gatewayTillId, "UTF-8")}"
            } else url,
        )
    }

    fun cancel(transUuid: String, reason: String = "cashier_cancelled"): JsonHttpResult {
        val body = JSONObject().put("reason", reason)
        // The till id is also sent as a header by applyAgentAuth; the body copy is added only when
        // it is non-blank.
        prefs.gatewayTillId?.takeIf { it.isNotBlank() }?.let {
            body.put("gateway_till_id", it)
        }
        return post(
            "${prefs.agentBaseUrl()}/api/v1/agent/payments/${transUuid.trim()}/cancel",
            body = body,
            agentCall = true,
        )
    }

    fun returnToIdle(): JsonHttpResult {
        // With no non-blank gateway till id, an empty JSON object is posted.
        val body = JSONObject()
        prefs.gatewayTillId?.takeIf { it.isNotBlank() }?.let {
            body.put("till_id", it)
            body.put("gateway_till_id", it)
            body.put("flint_gateway_till_id", it)
        }
        return post(
            "${prefs.agentBaseUrl()}/api/v1/agent/idle",
            body = body,
            agentCall = true,
        )
    }

    /**
     * agentCall is false here, so the agent's stored credentials are never attached; the callback
     * key is sent only when apiKey is non-blank.
     */
    fun postProgress(
        callbackBaseUrl: String,
        transUuid: String,
        message: String,
        status: PaymentAgentStatus,
        provider: String,
        apiKey: String,
    ): JsonHttpResult = post(
        "${callbackBaseUrl.trim().trimEnd(*charArrayOf())}/api/v1/agent/payment-progress",
        body = JSONObject()
            .put("trans_uuid", transUuid)
            .put("status", status.wire)
            .put("message", message)
            .put("provider", provider),
        agentCall = false,
        callbackApiKey = apiKey,
    )

    fun postResult(callbackBaseUrl: String, session: PaymentAgentSession, apiKey: String): JsonHttpResult =
        post(
            "${callbackBaseUrl.trim().trimEnd(*charArrayOf())}/api/v1/agent/payment-results",
            body = PaymentAgentJson.resultToJson(session),
            agentCall = false,
            callbackApiKey = apiKey,
        )

    private fun get(url: String): JsonHttpResult =
        execute(agentRequestBuilder(url).get().build())

    private fun post(
        url: String,
        body: JSONObject,
        agentCall: Boolean,
        callbackApiKey: String? = null,
    ): JsonHttpResult {
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(mediaType))
            .addHeader("Content-Type", "application/json")
        // Agent calls use the stored credentials, and callback calls use the caller's key. With
        // neither, the request goes out with no auth headers.
        if (agentCall) {
            applyAgentAuth(request)
        } else if (!callbackApiKey.isNullOrBlank()) {
            request.addHeader("Authorization", "Bearer $callbackApiKey")
            request.addHeader("X-Flint-Api-Key", callbackApiKey)
        }
        return execute(request.build())
    }

    private fun agentRequestBuilder(url: String): Request.Builder =
        applyAgentAuth(Request.Builder().url(url))

    /**
     * Each header is added only for a non-blank pref value, and the builder is changed in place
     * and returned for chaining.
     */
    private fun applyAgentAuth(builder: Request.Builder): Request.Builder {
        prefs.gatewayTillId?.takeIf { it.isNotBlank() }?.let {
            builder.addHeader("X-Flint-Gateway-Till-Id", it)
        }
        prefs.agentApiKey?.takeIf { it.isNotBlank() }?.let {
            builder.addHeader("Authorization", "Bearer $it")
            builder.addHeader("X-Flint-Api-Key", it)
        }
        return builder
    }

    private fun execute(request: Request): JsonHttpResult {
        return try {
            // use closes the response after the body is read. A body that is not JSON gives json
            // null, but the text stays in raw.
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val json = runCatching { JSONObject(raw) }.getOrNull()
                Log.i(TAG, "HTTP ${request.method} ${request.url} -> ${response.code}")
                JsonHttpResult(response.code, json, raw)
            }
        } catch (e: Exception) {
            Log.w(TAG, "HTTP ${request.method} ${request.url} failed", e)
            JsonHttpResult(-1, null, e.message ?: "network error")
        }
    }

    data class JsonHttpResult(
        val code: Int,
        val json: JSONObject?,
        val raw: String,
    ) {
        /**
         * Code -1 from a failed call and any non-2xx status both give false.
         */
        val ok: Boolean get() = code in 200..299

        /**
         * The error field wins over message, and blank values are skipped.
         * {"error":"","message":"Declined"} gives "Declined", and an empty non-JSON 500 body gives
         * "HTTP 500". After a network failure, raw holds the exception text.
         */
        fun errorMessage(): String =
            json?.optString("error")?.takeIf { it.isNotBlank() }
                ?: json?.optString("message")?.takeIf { it.isNotBlank() }
                ?: raw.take(180).ifBlank { "HTTP $code" }
    }

    companion object {
        private const val TAG = "PaymentAgentClient"
    }
}
