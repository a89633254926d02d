package com.veltevel.data.api

import android.content.Context
import android.util.Log
import com.veltevel.data.agent.GatewayHost
import com.veltevel.data.agent.PaymentAgentLog
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.prefs.VenueTillsCacheStore
import com.veltevel.data.sync.PriceLevelRef
import com.veltevel.data.sync.ProductLocationResolver
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class TillConfigApi(
    private val baseUrl: String,
    private val accessToken: String,
    private val appContext: Context? = null,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(NetworkConstants.BACKEND_CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
        .readTimeout(NetworkConstants.BACKEND_READ_TIMEOUT_SEC, TimeUnit.SECONDS)
        .writeTimeout(NetworkConstants.BACKEND_WRITE_TIMEOUT_SEC, TimeUnit.SECONDS)
        .build()
) {
    /**
     * GET `tills` and refresh the payment-agent gateway host, till id and API key.
     *
     * Match order:
     * 1. Stored **till id** → match that till
     * 2. No till id → try the stored host as a till id
     * 3. Otherwise (or no match) → first gateway till in the list (`is_gateway`)
     */
    suspend fun enrichGatewayFromTills(config: TillConfig): TillConfig {
        // A gateway till or a disabled gateway needs no lookup, so the config is returned
        // unchanged.
        if (config.isGateway || !config.flintGatewayEnabled) {
            return config
        }
        val storedHost = config.flintGatewayHost
        // A till id holding a JSON null token counts as absent.
        val storedTillId = config.flintGatewayTillId?.takeUnless { GatewayHost.isJsonNullToken(it) }

        val tills = fetchTillsJson() ?: run {
            logGatewayEnrich("enrichGatewayFromTills: GET ?path=tills failed — keeping host=${storedHost ?: "(none)"}")
            // Fetch failure keeps the stored host, sanitized, and leaves till id and API key
            // unchanged.
            return config.copy(flintGatewayHost = GatewayHost.sanitize(storedHost))
        }

        val gatewayTill = when {
            !storedTillId.isNullOrBlank() ->
                tills.firstOrNull { tillIdOf(it).equals(storedTillId, ignoreCase = true) }
            !storedHost.isNullOrBlank() && GatewayHost.looksLikeTillId(storedHost) ->
                tills.firstOrNull { tillIdOf(it).equals(storedHost, ignoreCase = true) }
            else ->
                tills.firstOrNull { optBool(it, "is_gateway", "isGateway") }
        } ?: tills.firstOrNull { optBool(it, "is_gateway", "isGateway") }

        if (gatewayTill == null) {
            logGatewayEnrich("enrichGatewayFromTills: no gateway till in GET ?path=tills")
            return config.copy(flintGatewayHost = GatewayHost.sanitize(storedHost))
        }

        val resolvedHost = resolveGatewayHostFromTill(gatewayTill)
            ?.takeIf { GatewayHost.isUsable(it) }
            ?: storedHost?.takeIf { GatewayHost.isUsable(it) }
        // A stored till id is kept even when the till was picked by the fallback; the matched
        // till's id only fills an empty slot.
        val resolvedTillId = storedTillId ?: tillIdOf(gatewayTill).takeIf { it.isNotBlank() }
        val apiKey = firstNonBlank(optText(gatewayTill, "local_api_key", "till_local_api_key", "localApiKey"))

        if (resolvedHost != storedHost) {
            logGatewayEnrich("enrichGatewayFromTills: refreshed host '${storedHost ?: "(none)"}' -> '${resolvedHost ?: "(none)"}' till=$resolvedTillId")
        } else {
            logGatewayEnrich("enrichGatewayFromTills: host=${resolvedHost ?: "(none)"} till=$resolvedTillId")
        }

        if (resolvedHost == null) {
            logGatewayEnrich("enrichGatewayFromTills: gateway till=$resolvedTillId has no usable LAN IP/endpoint")
        }

        // A null resolved host is written as is, so an unusable endpoint clears the stored host
        // instead of keeping it.
        return config.copy(
            flintGatewayHost = resolvedHost,
            flintGatewayTillId = resolvedTillId,
            flintGatewayApiKey = apiKey ?: config.flintGatewayApiKey
        )
    }

    private fun logGatewayEnrich(message: String) {
        Log.i("TillConfigApi", message)
        appContext?.let { PaymentAgentLog.config(it, message) }
    }

    private fun fetchTillsJson(): List<JSONObject>? {
        val tillId = (appContext?.let { TillIdStore(it).getTillId() }).orEmpty()
        // A base already ending in `syncApi` is used as is; otherwise `/api/functions/syncApi` is
        // appended after trailing slashes are trimmed.
        val url = baseUrl.trimEnd('/').let { u ->
            if (u.endsWith("syncApi", ignoreCase = true)) u else "$u/api/functions/syncApi"
        }
        val deviceQuery = appContext?.applicationContext?.takeIf { tillId.isNotBlank() }?.let {
            SyncDeviceQueryParams.forSyncUrl(it, tillId)
        } ?: emptyMap<String, String>()
        // Device params are added after `path` and `till_id`, so a clashing key from them wins;
        // blank values are dropped and only values are URL-encoded.
        val query = buildMap {
            put("path", "tills")
            if (tillId.isNotBlank()) put("till_id", tillId)
            putAll(deviceQuery)
        }.filterValues { it.isNotBlank() }
            .entries.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }
        val fullUrl = "$url?$query"
        return try {
            val req = Request.Builder()
                .url(fullUrl)
                .addHeader("Authorization", "Bearer $accessToken")
                .addHeader("User-Agent", "Flint-POS/1.0")
                .get()
                .build()
            val resp = client.newCall(req).execute()
            // A missing body is read as "{}", which parses to an empty till list.
            val body = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) {
                android.util.Log.w("TillConfigApi", "fetchTills: HTTP ${resp.code}")
                return null
            }
            val list = parseTillsArray(JSONObject(body))
            // The cache is written only after a successful parse, including an empty list.
            appContext?.applicationContext?.let { VenueTillsCacheStore(it).cacheTills(list) }
            list
        } catch (e: Exception) {
            android.util.Log.w("TillConfigApi", "fetchTills failed", e)
            null
        }
    }

    private fun parseTillsArray(obj: JSONObject): List<JSONObject> {
        // Accepted shapes are `data` as an array, `data.tills` or `data.items`, or top-level
        // `tills`; anything else gives an empty list.
        val arr = when (val raw = obj.opt("data")) {
            is JSONArray -> raw
            is JSONObject -> raw.optJSONArray("tills") ?: raw.optJSONArray("items") ?: JSONArray()
            else -> obj.optJSONArray("tills") ?: JSONArray()
        }
        // Array entries that are not objects are skipped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    private fun resolveGatewayHostFromTill(till: JSONObject): String? {
        val endpoint = optText(till, "local_api_endpoint", "localApiEndpoint")
            ?.takeIf { GatewayHost.isUsable(it) }
        if (endpoint != null) return endpoint
        val ip = optText(till, "ip_address", "ipAddress")?.takeIf { GatewayHost.isUsable(it) }
            ?: return null
        val port = parseLocalApiPort(till) ?: 8888
        return "http://$ip:$port"
    }

    private fun tillIdOf(till: JSONObject?): String =
        firstNonBlank(optText(till, "id", "_id", "till_id")).orEmpty()

    private fun optText(obj: JSONObject?, vararg names: String): String? {
        if (obj == null) return null
        for (name in names) {
            if (!obj.has(name) || obj.isNull(name)) continue
            // Non-string values are taken via `toString()`, so a numeric id 42 matches "42".
            val raw = obj.opt(name)?.toString()?.trim().orEmpty()
            if (raw.isNotEmpty() && !GatewayHost.isJsonNullToken(raw)) return raw
        }
        return null
    }

    private fun optBool(obj: JSONObject, vararg names: String): Boolean {
        for (name in names) {
            if (!obj.has(name) || obj.isNull(name)) continue
            // The first present non-null key decides, even when it is false; a later key is not
            // consulted.
            return obj.optBoolean(name, false)
        }
        return false
    }

    private fun firstNonBlank(vararg candidates: String?): String? =
        candidates.mapNotNull { it?.trim() }.firstOrNull { it.isNotEmpty() && !GatewayHost.isJsonNullToken(it) }

    /**
     * `promo_screen` as JSON text: an object is serialized, a string is kept only if it starts with `{`.
     */
    private fun venuePromoScreenJson(venue: JSONObject?): String? {
        if (venue == null || !venue.has("promo_screen") || venue.isNull("promo_screen")) return null
        venue.optJSONObject("promo_screen")?.let { return it.toString() }
        val raw = venue.optString("promo_screen", "").trim()
        // A string that is not an object literal yields null.
        return raw.takeIf { it.startsWith("{") }
    }

    private fun parseLocalApiPort(till: JSONObject): Int? {
        for (key in listOf("local_api_port", "localApiPort")) {
            if (!till.has(key)) continue
            // An explicit JSON null port ends the search without checking the camelCase key; the
            // caller then uses 8888.
            if (till.isNull(key)) return null
            val raw = till.optString(key, "").trim()
            if (raw.isNotEmpty()) {
                // A port outside 1024..65535, e.g. "80", returns null rather than trying the next
                // key.
                return raw.toIntOrNull()?.takeIf { it in 1024..65535 }
            }
            till.optInt(key, -1).takeIf { it in 1024..65535 }?.let { return it }
        }
        return null
    }

    /**
     * First non-empty `price_levels` list, from the venue body first, then the till row.
     */
    private fun parseVenuePriceLevels(venue: JSONObject?, till: JSONObject?): List<PriceLevelRef> {
        // The venue is checked before the till, and an empty parse moves on to the next one.
        for (obj in listOfNotNull(venue, till)) {
            if (!obj.has("price_levels") || obj.isNull("price_levels")) continue
            val raw = obj.opt("price_levels")
            val parsed = ProductLocationResolver.parseVenuePriceLevels(raw)
            if (parsed.isNotEmpty()) return parsed
        }
        return emptyList()
    }

    /**
     * A present `relay_poll_url` / `relay_result_url` key with a null or blank value yields a null URL.
     *
     * Returns null when neither key is present on the till row.
     */
    private fun parseRelayUrlsSyncPatch(till: JSONObject): RelayUrlsSyncPatch? {
        val pollPresent = till.has("relay_poll_url")
        val resultPresent = till.has("relay_result_url")
        // The presence flags let a caller tell "key sent as null, clear it" from "key not sent,
        // leave it".
        if (!pollPresent && !resultPresent) return null
        return RelayUrlsSyncPatch(
            pollPresent,
            if (pollPresent) pickRelayUrl(till, "relay_poll_url") else null,
            resultPresent,
            if (resultPresent) pickRelayUrl(till, "relay_result_url") else null
        )
    }

    /** JSON null or blank → null. Otherwise the trimmed string value. */
    private fun pickRelayUrl(obj: JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        return obj.optString(key, "").trim().takeIf { it.isNotBlank() }
    }

    private fun collectConfigContainers(
        root: JSONObject?,
        till: JSONObject,
        data: JSONObject?
    ): List<JSONObject> {
        // Order matters: the caller returns the first match, so root beats till, till beats data,
        // and nested objects come last.
        val out = mutableListOf<JSONObject>()
        if (root != null) out += root
        out += till
        if (data != null) {
            out += data
            for (nest in listOf(
                "order_screen", "orderScreen",
                "integration", "integrations",
                "sync", "sync_config", "syncConfig",
                "app", "functions"
            )) {
                data.optJSONObject(nest)?.let { out += it }
            }
        }
        for (nest in listOf("order_screen", "orderScreen", "sync", "app")) {
            till.optJSONObject(nest)?.let { out += it }
        }
        return out
    }

    private fun pickReceiveOrderUrlString(o: JSONObject, key: String): String? {
        if (!o.has(key) || o.isNull(key)) return null
        return when (val raw = o.opt(key)) {
            is String -> raw.trim().takeIf { it.isNotBlank() }
            is JSONObject -> raw.optString("url", "").ifBlank { raw.optString("href", "") }
                .trim()
                .takeIf { it.isNotBlank() }
            else -> o.optString(key, "").trim().takeIf { it.isNotBlank() }
        }
    }

    private fun normalizeUrlCandidate(s: String): String? {
        val t = s.trim()
        if (t.isBlank()) return null
        if (t.startsWith("http://", ignoreCase = true) || t.startsWith("https://", ignoreCase = true)) {
            return t
        }
        // Relative paths are accepted only when they name `receiveOrder`; other relative values
        // are ignored.
        if (t.startsWith("/") && t.contains("receiveOrder", ignoreCase = true)) {
            return t
        }
        return null
    }

    private fun parseReceiveOrderUrl(root: JSONObject?, till: JSONObject, data: JSONObject?): String? {
        // `receive_order_url` on data takes priority over every other container.
        val priorityKeys = listOf("receive_order_url", "receiveOrderUrl")
        // A data value that does not normalize falls through to the general scan over all
        // containers.
        if (data != null) {
            for (key in priorityKeys) {
                val raw = pickReceiveOrderUrlString(data, key) ?: continue
                normalizeUrlCandidate(raw)?.let { return it }
            }
        }

        val keys = listOf(
            "receive_order_url", "receiveOrderUrl",
            "order_screen_receive_order_url", "orderScreenReceiveOrderUrl",
            "cloud_print_receive_order_url", "cloudPrintReceiveOrderUrl",
            "receiveOrder"
        )
        for (container in collectConfigContainers(root, till, data)) {
            for (key in keys) {
                val raw = pickReceiveOrderUrlString(container, key) ?: continue
                normalizeUrlCandidate(raw)?.let { return it }
            }
        }
        return null
    }
}
