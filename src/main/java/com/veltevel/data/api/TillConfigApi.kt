/*
 * Fetches one till's configuration from a sync HTTP endpoint and turns the JSON reply into a
 * TillConfig. It also formats short text summaries of that config for screens and logs.
 * fetchConfig builds the URL and query, runs a blocking OkHttp GET on the IO dispatcher and maps
 * HTTP failures to exceptions with user-facing messages. It then hands the JSON to parseConfig and
 * passes the result through enrichGatewayFromTills, which may make a second GET for the venue's
 * tills to fill in gateway host, till id and API key. parseConfig reads most values from the till
 * object, falling back to the venue, data or root objects and to camelCase spellings; helpers such
 * as optText, optBool, firstNonBlank and parseLocalApiPort keep those lookups uniform. Optional
 * sync settings become patch objects whose apply flags record whether a key was sent at all, so a
 * missing key can be told from an explicit clear.
 */
package com.veltevel.data.api

import android.content.Context
import android.util.Log
import com.veltevel.data.agent.GatewayHost
import com.veltevel.data.agent.PaymentAgentLog
import com.veltevel.data.prefs.TillHardwareModel
import com.veltevel.data.prefs.TillHardwareType
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.prefs.VenueTillsCacheStore
import com.veltevel.data.sync.PriceLevelRef
import com.veltevel.data.sync.ProductLocationResolver
import com.veltevel.localapi.RelayUrlNormalizer
import com.veltevel.ui.TillFunctionMap
import com.veltevel.ui.keymap.KeyMapCatalog
import com.veltevel.ui.keymap.KeyMapLayout
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl may be the server root or a URL that already ends in syncApi; both request builders
 * append /api/functions/syncApi only in the first case. accessToken goes out as a Bearer header on
 * each request. appContext is optional. Without it, no device query params are added, the tills
 * request carries no till id, no tills are cached, and gateway messages go only to Logcat. The
 * default client takes its connect, read and write timeouts from NetworkConstants.
 */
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
     * The summary helpers hold no state and need no instance, so any caller with a TillConfig or a
     * patch can format it.
     */
    companion object {
        private const val TAG = "TillConfigApi"
        /**
         * Caps used by parseReceiptLines: the footer keeps at most 3 entries and the header at
         * most 4. Array items beyond the cap are never read.
         */
        private const val MAX_RECEIPT_LINES = 3
        private const val MAX_RECEIPT_HEADER_LINES = 4
        /**
         * Returns null when there is no patch or no apply flag is set, so the caller can drop it
         * from a joined summary. Each applied field adds one phrase in a fixed order: enabled,
         * URL, secret. Example: applyEnabled=true, enabled=false, applyWsUrl=true and
         * wsBaseUrl=null give "relay off, relay URL cleared". The secret's text is not put into
         * the result.
         */
        fun tunnelSyncSummaryForDisplay(patch: TillConfigApi.TunnelSyncPatch?): String? {
            if (patch == null || !patch.hasAny()) return null
            val parts = mutableListOf<String>()
            if (patch.applyEnabled) parts.add(if (patch.enabled) "relay on" else "relay off")
            if (patch.applyWsUrl) {
                parts.add(
                    if (!patch.wsBaseUrl.isNullOrBlank()) "relay URL ${patch.wsBaseUrl}" else "relay URL cleared"
                )
            }
            // A null or blank secret with the apply flag set reads as unchanged, not cleared,
            // unlike the URL wording above.
            if (patch.applyRegistrationSecret) {
                parts.add(
                    if (!patch.registrationSecret.isNullOrBlank()) "relay secret updated" else "relay secret unchanged"
                )
            }
            return parts.joinToString(", ")
        }

        /** One-line description of local API key sync (never includes the key). */
        fun localApiKeySyncSummaryForDisplay(patch: TillConfigApi.LocalApiKeySyncPatch?): String? {
            // With apply set, a null key means the server sent the key empty or as JSON null, and
            // that is reported as cleared.
            if (patch == null || !patch.hasAny()) return null
            return if (!patch.apiKey.isNullOrBlank()) {
                "local API key updated"
            } else {
                "local API key cleared"
            }
        }

        /**
         * With apply set, a non-blank baseUrl is shown as is, and a null one produces the cleared
         * wording.
         */
        fun localApiEndpointSyncSummaryForDisplay(
            patch: TillConfigApi.LocalApiEndpointSyncPatch?,
        ): String? {
            if (patch == null || !patch.hasAny()) return null
            return if (!patch.baseUrl.isNullOrBlank()) {
                "local command base ${patch.baseUrl}"
            } else {
                "local command base URL cleared (use 127.0.0.1)"
            }
        }

        /**
         * Reports only the synced toggle value; null when the server sent neither share-printers
         * key.
         */
        fun sharePrintersSyncSummaryForDisplay(
            patch: TillConfigApi.SharePrintersSyncPatch?,
        ): String? {
            if (patch == null || !patch.hasAny()) return null
            return if (patch.enabled) "share printers on" else "share printers off"
        }

        fun receiveOrderSummaryForDisplay(config: TillConfig): String? {
            val url = config.receiveOrderUrl?.trim()
            if (!url.isNullOrBlank()) {
                val host = try {
                    URI(url).host?.takeIf { it.isNotBlank() } ?: "(relative)"
                } catch (_: Exception) {
                    "?"
                }
                return "receiveOrder URL host=$host"
            }
            val appId = config.receiveOrderAppId?.trim()
            if (!appId.isNullOrBlank()) {
                return "receiveOrder app id=$appId (URL from sync base)"
            }
            return null
        }

        /**
         * Only reports whether each relay URL was set or cleared; the URLs themselves are not
         * shown.
         */
        fun relayUrlsSyncSummaryForDisplay(patch: TillConfigApi.RelayUrlsSyncPatch?): String? {
            if (patch == null || !patch.hasAny()) return null
            val parts = mutableListOf<String>()
            if (patch.applyPollUrl) {
                parts.add(
                    if (!patch.pollUrl.isNullOrBlank()) "relay poll URL set" else "relay poll URL cleared"
                )
            }
            if (patch.applyResultUrl) {
                parts.add(
                    if (!patch.resultUrl.isNullOrBlank()) "relay result URL set" else "relay result URL cleared"
                )
            }
            return parts.joinToString(", ")
        }

        /**
         * Builds one phrase per feature and joins the non-null ones with "; ". The order of the
         * listOfNotNull arguments below is the order of the phrases in the output.
         */
        fun configSyncSummaryForDisplay(config: TillConfig): String? {
            val tunnel = tunnelSyncSummaryForDisplay(config.tunnelSync)
            val localKey = localApiKeySyncSummaryForDisplay(config.localApiKeySync)
            val localEndpoint = localApiEndpointSyncSummaryForDisplay(config.localApiEndpointSync)
            val sharePrinters = sharePrintersSyncSummaryForDisplay(config.sharePrintersSync)
            val relayUrls = relayUrlsSyncSummaryForDisplay(config.relayUrlsSync)
            val orderSummary = receiveOrderSummaryForDisplay(config)
            val hans = if (config.hansRegistrationEnabled) "HANS registration on" else null
            // The count is shown whenever the flag is on, even when no levels were parsed.
            // Example: 3 levels give "price levels (3)".
            val priceLevels = if (config.venuePriceLevelsEnabled) {
                "price levels (${config.venuePriceLevels.size})"
            } else {
                null
            }
            val functionMap = config.functionMap?.name?.let { "function map: ${it}" }
            // Prefers the assigned layout's key set name, then the number of sets when the catalog
            // has any, and otherwise the fixed none text.
            val keySet = config.keyMapLayout?.keySet?.name?.let { "key set: $it" }
                ?: config.keyMapCatalog?.sets?.takeIf { it.isNotEmpty() }
                    ?.let { "key sets available (${it.size})" }
                ?: "key set: (none)"
            // A gateway till is reported as such whatever the enabled flag says. Otherwise, with
            // gateway use enabled, the host appears only if GatewayHost.isUsable accepts it, and a
            // known till id is appended as " till=<id>".
            val gateway = when {
                config.isGateway -> "Flint gateway till"
                config.flintGatewayEnabled -> {
                    val host = config.flintGatewayHost
                    val tillId = config.flintGatewayTillId?.let { " till=$it" } ?: ""
                    if (!GatewayHost.isUsable(host)) {
                        "Flint gateway enabled (no host)$tillId"
                    } else {
                        "Card via gateway $host$tillId"
                    }
                }
                else -> null
            }
            // The stored type string is mapped back through TillHardwareType.fromApi. The model is
            // appended only for the one type that parseConfig keeps a model for.
            val hardware = when (TillHardwareType.fromApi(config.hardwareType)) {
                TillHardwareType.SUNMI ->
                    "hardware: sunmi" + (config.hardwareModel?.let { " $it" } ?: "")
                TillHardwareType.ECLINE -> "hardware: ecline"
                TillHardwareType.ECLINE_REAR_SCREEN -> "hardware: ecline rear screen"
                TillHardwareType.NONE -> null
            }
            return listOfNotNull(
                tunnel,
                localKey,
                localEndpoint,
                sharePrinters,
                relayUrls,
                orderSummary,
                hans,
                priceLevels,
                functionMap,
                keySet,
                gateway,
                hardware,
            ).takeIf { it.isNotEmpty() }
                ?.joinToString("; ")
        }

        /** Tunnel summary, or a fixed note when the response had no tunnel keys. */
        fun tunnelSyncSummaryForLog(patch: TillConfigApi.TunnelSyncPatch?): String {
            return tunnelSyncSummaryForDisplay(patch)
                ?: "tunnel: no local_api_tunnel_* in response (on-device unchanged)"
        }

        /**
         * Same text as the display summary, with a fixed note when the display summary is null.
         */
        fun configSyncSummaryForLog(config: TillConfig): String {
            return configSyncSummaryForDisplay(config)
                ?: "config: no local_api_tunnel_* / local_api_key / local_api_endpoint in response (on-device unchanged)"
        }
    }

    /**
     * Runs on Dispatchers.IO because OkHttp's execute() blocks. It does one GET, turns non-2xx
     * replies and HTML bodies into exceptions, parses the JSON and then awaits
     * enrichGatewayFromTills. The enriched copy is the return value. Every failure reaches the
     * caller as a plain Exception carrying only a message, not the status code.
     */
    suspend fun fetchConfig(tillId: String): TillConfig = withContext(Dispatchers.IO) {
        // The endpoint is addressed through query params (path, till_id, device params).
        val base = baseUrl.trimEnd('/')
        val baseWithSyncApi = if (base.endsWith("syncApi", ignoreCase = true)) {
            base
        } else {
            "$base/api/functions/syncApi"
        }
        // linkedMapOf keeps insertion order, so path and till_id lead the query string. Device
        // params added later that reuse one of these keys would replace its value in place.
        val params = linkedMapOf<String, String>(
            "path" to "config",
            "till_id" to tillId
        )
        // Device params are added only when a Context was supplied.
        appContext?.applicationContext?.let { ctx ->
            params += SyncDeviceQueryParams.forSyncUrl(ctx, tillId)
        }
        // Blank values are dropped before encoding, so an empty tillId leaves till_id out
        // entirely. Values use UTF-8 form encoding, where a space becomes "+". Keys are not
        // encoded.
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

        // A missing body is read as "{}" so the status and content checks below always have text
        // to work with.
        val response = client.newCall(request).execute()
        val bodyString = response.body?.string() ?: "{}"
        // Only the first 500 characters are logged here; the failure and parse paths below log
        // more.
        Log.d(TAG, "fetchConfig: responseCode=${response.code} body=${bodyString.take(500)}")

        // A 401 is caught before the generic failure branch, so it gets this short message.
        if (response.code == 401) {
            throw Exception("Unauthorized – check your sync token")
        }
        if (!response.isSuccessful) {
            // The detail comes from the body's "error" field, else its "message" field. A non-JSON
            // body or blank fields give null, and the fallback message then shows only the code.
            // Example: a 422 reply with {"message":"bad till"} gives "Config fetch failed: 422 –
            // bad till".
            val errorDetail = try { JSONObject(bodyString).optString("error", "").takeIf { it.isNotBlank() }
                ?: JSONObject(bodyString).optString("message", "").takeIf { it.isNotBlank() } } catch (_: Exception) { null }
            Log.e(TAG, "fetchConfig failed: code=${response.code} detail=$errorDetail url=$url body=$bodyString")
            // 404 and 5xx replies get fixed messages that do not include the server's detail.
            val userMessage = when (response.code) {
                404 -> "Till ID '$tillId' not found. Create the till in Flint backoffice first, or scan the setup QR."
                401 -> "Unauthorized – check sync token (Manager → Sync)."
                in 500..599 -> "Server error (${response.code})."
                else -> "Config fetch failed: ${response.code}${if (errorDetail != null) " – $errorDetail" else ""}"
            }
            throw Exception(userMessage)
        }

        // Checked before JSON parsing, so an HTML reply from a wrong base URL gets a clearer
        // message than a parse error.
        if (bodyString.trimStart().startsWith("<")) {
            throw Exception("Server returned HTML instead of JSON. Check Sync URL in Admin.")
        }
        // org.json throws for text that is not a JSON object, including a reply whose top level is
        // an array.
        val json = try {
            JSONObject(bodyString)
        } catch (e: Exception) {
            throw Exception("Invalid response from server. Check Sync URL in Admin.")
        }
        // Parsing and enrichment share one try. A NullPointerException is reported on its own,
        // with up to 1000 body characters logged. A message containing "Invalid config" (the
        // missing-till case in parseConfig) is rethrown unchanged. Any other exception is wrapped
        // in a "Config parse error" message.
        try {
            val tillConfig = parseTillConfigFromResponse(json)
            enrichGatewayFromTills(tillConfig)
        } catch (e: NullPointerException) {
            Log.e(TAG, "fetchConfig NPE. Response body: ${bodyString.take(1000)}", e)
            throw Exception("Config parse error (NPE). Check API response format. See log for response body.")
        } catch (e: Exception) {
            if (e.message?.contains("Invalid config") == true) throw e
            Log.e(TAG, "fetchConfig parse error. Response body: ${bodyString.take(1000)}", e)
            throw Exception("Config parse error: ${e.message}. Check API response format.")
        }
    }

    /** Parses a TillConfig from a JSON response. Uses same logic as fetchConfig. */
    @Throws(Exception::class)
    fun parseTillConfigFromResponse(obj: JSONObject): TillConfig =
        parseConfig(obj)


    /**
     * Turns one config reply into a TillConfig without network access. Common rules: blank strings
     * become null, snake_case keys are tried before camelCase ones, and the till object usually
     * wins over the venue or data objects. Where a key is read depends on the field and is noted
     * per value below. The only deliberate throw is for a missing till object; most malformed
     * optional parts are skipped or given defaults.
     */
    @Throws(Exception::class)
    private fun parseConfig(obj: JSONObject): TillConfig {
        // The till object may sit at the top level or under data.
        val tillObj =
            obj.optJSONObject("till")
                ?: obj.optJSONObject("data")?.optJSONObject("till")
                ?: run {
                    // Logs only the top-level key names, not their values, then throws.
                    // fetchConfig relies on the "Invalid config" text to pass this message through
                    // unchanged.
                    val topKeys = obj.names()
                    Log.e(
                        "TillConfigApi",
                        "fetchConfig: missing till object. Top-level keys: ${topKeys?.toString()}",
                    )
                    throw Exception(
                        "Invalid config response (missing till). Check API returns data.till.",
                    )
                }
        // The venue comes from data.venue first, then from a venue nested in the till. It may be
        // null, and every venue read below is null-safe.
        val venueObj = obj.optJSONObject("data")?.optJSONObject("venue") ?: tillObj.optJSONObject("venue")
        // The till's own venue_id wins; the venue object's id is the fallback.
        val venueId =
            tillObj.optString("venue_id", "").takeIf { it.isNotBlank() }
                ?: venueObj
                    ?.optString("id", "")
                    ?.takeIf { it.isNotBlank() }
        val locationId = tillObj.optString("location_id", "").takeIf { it.isNotBlank() }
        // Any value other than "portrait", after trimming and lower-casing, becomes landscape, and
        // so does a missing key.
        val orientationRaw = tillObj.optString("orientation", "landscape").trim().lowercase()
        val orientation = if (orientationRaw == "portrait") "portrait" else "landscape"
        val receiptHeader =
            parseReceiptLines(tillObj.optJSONArray("receipt_header"), MAX_RECEIPT_HEADER_LINES)
        val receiptFooter =
            parseReceiptLines(tillObj.optJSONArray("receipt_footer"), MAX_RECEIPT_LINES)
        val kineticIpAddress = tillObj.optString("kinetic_ip_address", "").takeIf { it.isNotBlank() }
        val kineticUsername = tillObj.optString("kinetic_username", "").takeIf { it.isNotBlank() }
        val kineticPassword = tillObj.optString("kinetic_password", "").takeIf { it.isNotBlank() }
        // Each of the three remote-service fields falls back from the till to the data object on
        // its own, so one reply can mix sources.
        val elinaBaseUrl =
            tillObj.optString("elina_base_url", "").takeIf { it.isNotBlank() }
                ?: obj.optJSONObject("data")?.optString("elina_base_url", "")?.takeIf { it.isNotBlank() }
        val elinaUsername =
            tillObj.optString("elina_username", "").takeIf { it.isNotBlank() }
                ?: obj.optJSONObject("data")?.optString("elina_username", "")?.takeIf { it.isNotBlank() }
        val elinaPassword =
            tillObj.optString("elina_password", "").takeIf { it.isNotBlank() }
                ?: obj.optJSONObject("data")?.optString("elina_password", "")?.takeIf { it.isNotBlank() }
        // An entry needs both a station id and a printer id; entries with only one are dropped.
        // The per-entry try/catch means a bad entry is logged and skipped instead of failing the
        // whole parse.
        val printerRouting = mutableListOf<PrinterRouting>()
        val routingArr = tillObj.optJSONArray("printer_routing") ?: JSONArray()
        for (i in 0 until routingArr.length()) {
            try {
                val r = routingArr.optJSONObject(i) ?: continue
                val stationId = r.optString("printer_station_id", "").takeIf { it.isNotBlank() }
                val printerId = r.optString("printer_id", "").takeIf { it.isNotBlank() }
                if (stationId != null && printerId != null) {
                    printerRouting.add(PrinterRouting(printerStationId = stationId, printerId = printerId))
                }
            } catch (e: Exception) {
                Log.w("TillConfigApi", "fetchConfig: skip invalid printer_routing entry at $i", e)
            }
        }
        // Read only from data.printer_stations. Entries without an id are skipped, and the name
        // falls back to the id only when the name key is absent.
        val printerStations = mutableListOf<PrinterStation>()
        val psArr =
            obj.optJSONObject("data")?.optJSONArray("printer_stations") ?: JSONArray()
        for (i in 0 until psArr.length()) {
            val p = psArr.optJSONObject(i) ?: continue
            val id = p.optString("id", "").takeIf { it.isNotBlank() } ?: continue
            printerStations.add(
                PrinterStation(
                    id = id,
                    name = p.optString("name", id),
                    stationType = p.optString("station_type", "").takeIf { it.isNotBlank() },
                ),
            )
        }
        // Printer objects are kept as raw JSONObjects. data.printers replaces till.printers as a
        // whole list rather than being merged with it, and elements that are not objects are
        // skipped.
        val printersList = mutableListOf<JSONObject>()
        val dataObj = obj.optJSONObject("data")
        (dataObj?.optJSONArray("printers") ?: tillObj.optJSONArray("printers") ?: JSONArray()).let { printersArr ->
            for (i in 0 until printersArr.length()) {
                val p = printersArr.optJSONObject(i) ?: continue
                printersList.add(p)
            }
        }
        // Key presence picks the spelling. getBoolean throws when the value cannot be read as a
        // boolean, and fetchConfig reports that as a parse error. org.json accepts true, false and
        // the strings "true" and "false" in any case.
        val isCardTerminal =
            when {
                tillObj.has("is_card_terminal") -> tillObj.getBoolean("is_card_terminal")
                tillObj.has("isCardTerminal") -> tillObj.getBoolean("isCardTerminal")
                else -> false
            }
        val paymentIntegration =
            tillObj.optString("payment_integration", "").takeIf { it.isNotBlank() }
                ?: tillObj.optString("paymentIntegration", "").takeIf { it.isNotBlank() }
        // Either spelling set to true enables it. Unlike the presence-based flags below, a false
        // snake_case value does not override a true camelCase one.
        val nearPayEnabled =
            tillObj.optBoolean("near_pay_enabled", false) ||
                tillObj.optBoolean("nearPayEnabled", false)
        val castlePayTerminalId =
            tillObj.optString("castle_pay_terminal_id", "").takeIf { it.isNotBlank() }
        val castlePayApiKey = tillObj.optString("castle_pay_api_key", "").takeIf { it.isNotBlank() }
        // Read as text and then parsed, so both 9000 and "9000" work and non-numeric text gives
        // null. No port range is enforced here, unlike in parseLocalApiPort.
        val castlePaySocketPort =
            tillObj.optString("castle_pay_socket_port", "").takeIf { it.isNotBlank() }?.toIntOrNull()
        val castlePayPackageName =
            tillObj.optString("castle_pay_package_name", "").takeIf { it.isNotBlank() }
        // Three spellings are tried in order, and the first non-blank value wins.
        val weblinkHost =
            tillObj.optString("weblink_host", "").takeIf { it.isNotBlank() }
                ?: tillObj.optString("positive_weblink_host", "").takeIf { it.isNotBlank() }
                ?: tillObj.optString("weblink_address", "").takeIf { it.isNotBlank() }
        val weblinkTid =
            tillObj.optString("weblink_tid", "").takeIf { it.isNotBlank() }
                ?: tillObj.optString("positive_weblink_tid", "").takeIf { it.isNotBlank() }
        val weblinkPairingCode =
            tillObj.optString("weblink_pairing_code", "").takeIf { it.isNotBlank() }
                ?: tillObj.optString("positive_weblink_pairing_code", "").takeIf { it.isNotBlank() }
        val castlePaySocketHost =
            tillObj.optString("castle_pay_socket_host", "").takeIf { it.isNotBlank() }
                ?: tillObj.optString("castle_pay_socket_ip", "").takeIf { it.isNotBlank() }
        // Kept only when GatewayHost.isUsable accepts it. A null here also rules out the endpoint
        // fallback below.
        val ipAddress =
            optText(tillObj, "ip_address", "ipAddress")
                ?.takeIf { GatewayHost.isUsable(it) }
        val tunnelPatch = parseTunnelSyncPatch(tillObj)
        val localApiKeyPatch = parseLocalApiKeySyncPatch(tillObj)
        val sharePrintersPatch = parseSharePrintersSyncPatch(tillObj)
        val localApiEndpointPatch =
            parseLocalApiEndpointSyncPatch(tillObj)
                ?: run {
                    val port = parseLocalApiPort(tillObj)
                    if (ipAddress != null && port != null) {
                        LocalApiEndpointSyncPatch(
                            apply = true,
                            baseUrl = "http://$ipAddress:$port",
                        )
                    } else {
                        null
                    }
                }
        val relayUrlsPatch = parseRelayUrlsSyncPatch(tillObj)
        // Parsed again on its own so the port is kept even when an explicit endpoint patch was
        // used above.
        val localApiPort = parseLocalApiPort(tillObj)
        // Read only from the data object, and trimmed; an empty value gives null.
        val serverUrl =
            obj.optJSONObject("data")?.optString("server_url", "")?.trim()?.takeIf { it.isNotEmpty() }
        // The three receive-order values are searched across the root, till and data containers;
        // see the functions below for the order.
        val receiveOrderUrl = parseReceiveOrderUrl(obj, tillObj, dataObj)
        val receiveOrderAppId = parseReceiveOrderAppId(obj, tillObj, dataObj)
        val receiveOrderApiKey = parseReceiveOrderApiKey(obj, tillObj, dataObj)
        // Only the venue is consulted. Key presence picks the spelling, so a present snake_case
        // false wins over a camelCase true.
        val multipleLocationsEnabled =
            when {
                venueObj?.has("multiple_locations_enabled") == true ->
                    venueObj.optBoolean("multiple_locations_enabled", false)
                venueObj?.has("multipleLocationsEnabled") == true ->
                    venueObj.optBoolean("multipleLocationsEnabled", false)
                else -> false
            }
        // The names list is derived from the same parsed levels, so the two lists stay the same
        // length and order.
        val priceLevels = parseVenuePriceLevels(venueObj, tillObj)
        val priceLevelNames = priceLevels.map { it.name }
        // First non-blank default price level, till before venue.
        val defaultPriceLevelRaw =
            listOfNotNull(tillObj, venueObj)
                .asSequence()
                .map { it.optString("default_price_level", "") }
                .mapNotNull { it.trim().takeIf { value -> value.isNotBlank() } }
                .firstOrNull()
        // The raw name, which may be null, is passed together with the parsed levels, and
        // ProductLocationResolver decides the final value.
        val defaultPriceLevel =
            ProductLocationResolver.sanitizeDefaultPriceLevelName(defaultPriceLevelRaw, priceLevels)
        // Both collect flags are ORed over the two spellings, so either spelling set to true is
        // enough.
        val collectPhoneNumberEnabled =
            tillObj.optBoolean("collect_phone_number_enabled", false) ||
                tillObj.optBoolean("collectPhoneNumberEnabled", false)
        val collectQrCodeEnabled =
            tillObj.optBoolean("collect_qr_code_enabled", false) ||
                tillObj.optBoolean("collectQrCodeEnabled", false)
        // Key presence decides: a present snake_case value is used even when the camelCase key
        // says otherwise.
        val hansRegistrationEnabled =
            when {
                tillObj.has("hans_registration_enabled") ->
                    tillObj.optBoolean("hans_registration_enabled", false)
                tillObj.has("hansRegistrationEnabled") ->
                    tillObj.optBoolean("hansRegistrationEnabled", false)
                else -> false
            }
        // Till keys are checked before venue keys, and presence decides, so a till's explicit
        // false overrides a venue's true.
        val payByLinkEnabled =
            when {
                tillObj.has("pay_by_link_enabled") ->
                    tillObj.optBoolean("pay_by_link_enabled", false)
                tillObj.has("payByLinkEnabled") ->
                    tillObj.optBoolean("payByLinkEnabled", false)
                venueObj?.has("pay_by_link_enabled") == true ->
                    venueObj.optBoolean("pay_by_link_enabled", false)
                venueObj?.has("payByLinkEnabled") == true ->
                    venueObj.optBoolean("payByLinkEnabled", false)
                else -> false
            }
        // The reverse order of pay-by-link: venue keys come first, so a venue's explicit value
        // beats the till's.
        val priceLevelsEnabled =
            when {
                venueObj?.has("price_levels_enabled") == true ->
                    venueObj.optBoolean("price_levels_enabled", false)
                venueObj?.has("priceLevelsEnabled") == true ->
                    venueObj.optBoolean("priceLevelsEnabled", false)
                tillObj.has("price_levels_enabled") ->
                    tillObj.optBoolean("price_levels_enabled", false)
                tillObj.has("priceLevelsEnabled") ->
                    tillObj.optBoolean("priceLevelsEnabled", false)
                else -> false
            }
        val locationName =
            obj.optJSONObject("data")?.optJSONObject("location")?.optString("name", "")?.takeIf { it.isNotBlank() }
        // Read from data.location, trimmed and upper-cased. Example: " zar" becomes "ZAR".
        val locationCurrency =
            obj.optJSONObject("data")
                ?.optJSONObject("location")
                ?.optString("currency", "")
                ?.trim()
                ?.uppercase()
                ?.takeIf { it.isNotBlank() }
        val businessObj = obj.optJSONObject("data")?.optJSONObject("business")
        val businessName = businessObj?.optString("name", "")?.takeIf { it.isNotBlank() }
        // Accepts either id or _id, in that order.
        val businessId =
            businessObj?.optString("id", "")?.takeIf { it.isNotBlank() }
                ?: businessObj?.optString("_id", "")?.takeIf { it.isNotBlank() }
        // Parsing is left to TillFunctionMap; a missing function_map object is passed as null.
        val functionMap =
            com.veltevel.ui.TillFunctionMap.parse(
                obj.optJSONObject("data")?.optJSONObject("function_map"),
            )
        val keyMapLayout =
            com.veltevel.ui.keymap.KeyMapLayout.parseFromConfigData(
                data = obj.optJSONObject("data"),
                till = tillObj,
            )
        // Receives the layout parsed just above. The catalog is stored as null when it has neither
        // sets nor maps, so later code can treat null as meaning there is no catalog.
        val keyMapCatalog =
            com.veltevel.ui.keymap.KeyMapLayout.parseCatalogFromConfigData(
                data = obj.optJSONObject("data"),
                till = tillObj,
                assigned = keyMapLayout,
            ).takeIf { it.sets.isNotEmpty() || it.maps.isNotEmpty() }
        // Trimmed and upper-cased, in the same way as the location currency.
        val venueCurrency =
            venueObj?.optString("currency", "")?.trim()?.uppercase()?.takeIf { it.isNotBlank() }
        // optBool lets the first present, non-null spelling decide.
        val isGateway = optBool(tillObj, "is_gateway", "isGateway")
        // Enabled when either the till or the venue says so; a till's false does not override a
        // venue's true.
        val flintGatewayEnabled =
            optBool(tillObj, "flint_gateway_enabled", "flintGatewayEnabled") ||
                (venueObj?.let {
                    optBool(it, "flint_gateway_enabled", "flintGatewayEnabled")
                } ?: false)
        // Till keys in three spellings come first, then only the venue's snake_case key.
        // firstNonBlank also skips values that GatewayHost.isJsonNullToken flags.
        val flintGatewayHost =
            firstNonBlank(
                optText(tillObj, "flint_gateway_host", "flintGatewayHost", "gateway_host"),
                optText(venueObj, "flint_gateway_host"),
            )
        // The API key follows the same till-then-venue order. enrichGatewayFromTills may later
        // replace it with the matched gateway till's key.
        val flintGatewayApiKey =
            firstNonBlank(
                optText(
                    tillObj,
                    "flint_gateway_api_key",
                    "flintGatewayApiKey",
                    "gateway_api_key",
                    "gatewayApiKey",
                ),
                optText(venueObj, "flint_gateway_api_key"),
            )
        val flintGatewayTillId =
            firstNonBlank(
                optText(tillObj, "flint_gateway_till_id", "flintGatewayTillId", "gateway_till_id"),
                optText(venueObj, "flint_gateway_till_id"),
            )
        // Round-tripping through TillHardwareType.fromApi and apiValue means the stored string is
        // always one of the enum's api values, whatever text arrived, including none.
        val hardwareType =
            TillHardwareType
                .fromApi(
                    firstNonBlank(
                        tillObj.optString("hardware_type", ""),
                        tillObj.optString("hardwareType", ""),
                    ),
                ).apiValue
        // A model is kept only for this one hardware type. TillHardwareModel.fromApi may return
        // null, and that is stored as is.
        val hardwareModel =
            if (hardwareType == TillHardwareType.SUNMI.apiValue) {
                TillHardwareModel
                    .fromApi(
                        firstNonBlank(
                            tillObj.optString("hardware_model", ""),
                            tillObj.optString("hardwareModel", ""),
                        ),
                    )?.apiValue
            } else {
                null
            }
        // Both features default to on when their key is missing.
        val splitBillsEnabled = tillObj.optBoolean("split_bills_enabled", true)
        val chargeToRoomEnabled = tillObj.optBoolean("charge_to_room_enabled", true)
        val tillName = tillObj.optString("name", "").takeIf { it.isNotBlank() }
        val assignedPrinterId =
            tillObj.optString("assigned_printer_id", "").takeIf { it.isNotBlank() }
        // The snake_case spelling wins over camelCase. Colors and messages below are kept as raw
        // text without checks.
        val brandLogoUrl =
            venueObj?.optString("brand_logo_url", "")?.takeIf { it.isNotBlank() }
                ?: venueObj?.optString("brandLogoUrl", "")?.takeIf { it.isNotBlank() }
        val brandColor = venueObj?.optString("brand_color", "")?.takeIf { it.isNotBlank() }
        val brandSecondaryColor = venueObj?.optString("brand_secondary_color", "")?.takeIf { it.isNotBlank() }
        val screenPrimaryColor = venueObj?.optString("screen_primary_color", "")?.takeIf { it.isNotBlank() }
        val screenSecondaryColor = venueObj?.optString("screen_secondary_color", "")?.takeIf { it.isNotBlank() }
        val receiptMessage = venueObj?.optString("receipt_message", "")?.takeIf { it.isNotBlank() }
        // Takes the first non-blank of five venue message keys in the listed order and stores it
        // as venuePromoMessage.
        val screenMessage =
            (
                firstNonBlank(
                    venueObj?.optString("promo_message", "") ?: "",
                    venueObj?.optString("advert_message", "") ?: "",
                    venueObj?.optString("screen_message", "") ?: "",
                    venueObj?.optString("welcome_message", "") ?: "",
                    venueObj?.optString("promotion_message", "") ?: "",
                )
            )
        val venuePromoScreen = venuePromoScreenJson(venueObj)

        return TillConfig(
            splitBillsEnabled = splitBillsEnabled,
            chargeToRoomEnabled = chargeToRoomEnabled,
            tillName = tillName,
            isCardTerminal = isCardTerminal,
            assignedPrinterId = assignedPrinterId,
            venueId = venueId,
            printerRouting = printerRouting,
            printerStations = printerStations,
            elinaBaseUrl = elinaBaseUrl,
            elinaUsername = elinaUsername,
            elinaPassword = elinaPassword,
            orientation = orientation,
            receiptHeader = receiptHeader,
            receiptFooter = receiptFooter,
            locationId = locationId,
            kineticIpAddress = kineticIpAddress,
            kineticUsername = kineticUsername,
            kineticPassword = kineticPassword,
            printersFromConfig = printersList,
            paymentIntegration = paymentIntegration,
            nearPayEnabled = nearPayEnabled,
            castlePayTerminalId = castlePayTerminalId,
            castlePayApiKey = castlePayApiKey,
            castlePaySocketPort = castlePaySocketPort,
            castlePaySocketHost = castlePaySocketHost,
            tillIpAddress = ipAddress,
            castlePayPackageName = castlePayPackageName,
            weblinkHost = weblinkHost,
            weblinkTid = weblinkTid,
            weblinkPairingCode = weblinkPairingCode,
            tunnelSync = tunnelPatch,
            localApiKeySync = localApiKeyPatch,
            localApiEndpointSync = localApiEndpointPatch,
            sharePrintersSync = sharePrintersPatch,
            receiveOrderUrl = receiveOrderUrl,
            multipleLocationsEnabled = multipleLocationsEnabled,
            defaultPriceLevel = defaultPriceLevel,
            receiveOrderAppId = receiveOrderAppId,
            receiveOrderApiKey = receiveOrderApiKey,
            collectPhoneNumberEnabled = collectPhoneNumberEnabled,
            collectQrCodeEnabled = collectQrCodeEnabled,
            hansRegistrationEnabled = hansRegistrationEnabled,
            payByLinkEnabled = payByLinkEnabled,
            serverUrl = serverUrl,
            relayUrlsSync = relayUrlsPatch,
            localApiPort = localApiPort,
            venuePriceLevelsEnabled = priceLevelsEnabled,
            venuePriceLevels = priceLevels,
            venuePriceLevelNames = priceLevelNames,
            venueBrandLogoUrl = brandLogoUrl,
            venueBrandColor = brandColor,
            venueBrandSecondaryColor = brandSecondaryColor,
            venueScreenPrimaryColor = screenPrimaryColor,
            venueScreenSecondaryColor = screenSecondaryColor,
            venueReceiptMessage = receiptMessage,
            venuePromoMessage = screenMessage,
            locationName = locationName,
            businessName = businessName,
            businessId = businessId,
            functionMap = functionMap,
            keyMapLayout = keyMapLayout,
            keyMapCatalog = keyMapCatalog,
            venueCurrency = venueCurrency,
            locationCurrency = locationCurrency,
            isGateway = isGateway,
            flintGatewayEnabled = flintGatewayEnabled,
            flintGatewayHost = flintGatewayHost,
            flintGatewayTillId = flintGatewayTillId,
            flintGatewayApiKey = flintGatewayApiKey,
            venuePromoScreenJson = venuePromoScreen,
            hardwareType = hardwareType,
            hardwareModel = hardwareModel,
                )
    }

    /**
     * GET `tills` and refresh the payment-agent gateway host, till id and API key.
     *
     * Match order:
     * 1. Stored **till id** → match that till
     * 2. No till id → try the stored host as a till id
     * 3. Otherwise (or no match) → first gateway till in the list (`is_gateway`)
     */
    suspend fun enrichGatewayFromTills(config: TillConfig): TillConfig {
        // Only a non-gateway till with gateway use enabled is enriched. Anything else is returned
        // untouched, without a network call.
        if (config.isGateway || !config.flintGatewayEnabled) {
            return config
        }
        val storedHost = config.flintGatewayHost
        // A till id that GatewayHost.isJsonNullToken flags is treated as absent.
        val storedTillId = config.flintGatewayTillId?.takeUnless { GatewayHost.isJsonNullToken(it) }

        // When the tills request fails, the configured host is kept but passed through
        // GatewayHost.sanitize, and the till id and API key stay as parsed.
        val tills = fetchTillsJson() ?: run {
            logGatewayEnrich("enrichGatewayFromTills: GET ?path=tills failed — keeping host=${storedHost ?: "(none)"}")
            return config.copy(flintGatewayHost = GatewayHost.sanitize(storedHost))
        }

        // Picks by stored till id first, then by a stored host that GatewayHost.looksLikeTillId
        // accepts, and otherwise takes the first till flagged as gateway. If the chosen rule finds
        // nothing, the trailing elvis retries with the first gateway till. Example: a stored till
        // id that matches no row still falls back to the first gateway till. A till matched by id
        // need not carry the gateway flag.
        val gatewayTill = when {
            !storedTillId.isNullOrBlank() ->
                tills.firstOrNull { tillIdOf(it).equals(storedTillId, ignoreCase = true) }
            !storedHost.isNullOrBlank() && GatewayHost.looksLikeTillId(storedHost) ->
                tills.firstOrNull { tillIdOf(it).equals(storedHost, ignoreCase = true) }
            else ->
                tills.firstOrNull { optBool(it, "is_gateway", "isGateway") }
        } ?: tills.firstOrNull { optBool(it, "is_gateway", "isGateway") }

        // No till in the list qualified, so only the stored host is sanitized.
        if (gatewayTill == null) {
            logGatewayEnrich("enrichGatewayFromTills: no gateway till in GET ?path=tills")
            return config.copy(flintGatewayHost = GatewayHost.sanitize(storedHost))
        }

        // Prefers the matched till's endpoint or ip:port, then the stored host, each only if
        // GatewayHost.isUsable accepts it. A null result replaces the stored host in the returned
        // copy.
        val resolvedHost = resolveGatewayHostFromTill(gatewayTill)
            ?.takeIf { GatewayHost.isUsable(it) }
            ?: storedHost?.takeIf { GatewayHost.isUsable(it) }
        // A stored till id is kept even when it matched nothing; only without one is the matched
        // till's id used.
        val resolvedTillId = storedTillId ?: tillIdOf(gatewayTill).takeIf { it.isNotBlank() }
        // The key comes from the matched till; when it has none, the config's own key is kept
        // below.
        val apiKey = firstNonBlank(optText(gatewayTill, "local_api_key", "till_local_api_key", "localApiKey"))

        // Logs a change when the host differs from the parsed value, and the plain host otherwise.
        if (resolvedHost != storedHost) {
            logGatewayEnrich("enrichGatewayFromTills: refreshed host '${storedHost ?: "(none)"}' -> '${resolvedHost ?: "(none)"}' till=$resolvedTillId")
        } else {
            logGatewayEnrich("enrichGatewayFromTills: host=${resolvedHost ?: "(none)"} till=$resolvedTillId")
        }

        if (resolvedHost == null) {
            logGatewayEnrich("enrichGatewayFromTills: gateway till=$resolvedTillId has no usable LAN IP/endpoint")
        }

        return config.copy(
            flintGatewayHost = resolvedHost,
            flintGatewayTillId = resolvedTillId,
            flintGatewayApiKey = apiKey ?: config.flintGatewayApiKey
        )
    }

    /**
     * Writes to Logcat at info level, and to PaymentAgentLog as well when a Context exists.
     */
    private fun logGatewayEnrich(message: String) {
        Log.i("TillConfigApi", message)
        appContext?.let { PaymentAgentLog.config(it, message) }
    }

    /**
     * A synchronous GET of ?path=tills. It does not switch dispatchers itself, so it blocks the
     * thread that runs enrichGatewayFromTills, which inside fetchConfig is an IO thread. The till
     * id comes from TillIdStore, not from the fetchConfig argument. A non-2xx status, any
     * exception or bad JSON gives null. On success the list is also cached through
     * VenueTillsCacheStore when a Context exists.
     */
    private fun fetchTillsJson(): List<JSONObject>? {
        val tillId = (appContext?.let { TillIdStore(it).tillId }).orEmpty()
        val url = baseUrl.trimEnd('/').let { u ->
            if (u.endsWith("syncApi", ignoreCase = true)) u else "$u/api/functions/syncApi"
        }
        // Device params are added only when both a Context and a stored till id are present.
        val deviceQuery = appContext?.applicationContext?.takeIf { tillId.isNotBlank() }?.let {
            SyncDeviceQueryParams.forSyncUrl(it, tillId)
        } ?: emptyMap<String, String>()
        // Blank values are filtered out after the map is built, and values are form-encoded as in
        // fetchConfig.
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
            val body = resp.body?.string() ?: "{}"
            // A failed status returns null after logging only the code, so the caller keeps its
            // stored host.
            if (!resp.isSuccessful) {
                android.util.Log.w("TillConfigApi", "fetchTills: HTTP ${resp.code}")
                return null
            }
            val list = parseTillsArray(JSONObject(body))
            appContext?.applicationContext?.let { VenueTillsCacheStore(it).cacheTills(list) }
            list
        } catch (e: Exception) {
            android.util.Log.w("TillConfigApi", "fetchTills failed", e)
            null
        }
    }

    private fun parseTillsArray(obj: JSONObject): List<JSONObject> {
        // Accepts three shapes: data as an array, data as an object holding tills or items, or a
        // top-level tills array. A data object without either list does not fall back to the
        // top-level array. Anything else gives an empty list, and elements that are not objects
        // are dropped.
        val arr = when (val raw = obj.opt("data")) {
            is JSONArray -> raw
            is JSONObject -> raw.optJSONArray("tills") ?: raw.optJSONArray("items") ?: JSONArray()
            else -> obj.optJSONArray("tills") ?: JSONArray()
        }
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

    /**
     * Tries id, _id and till_id in order. A till without any of them yields an empty string, which
     * never equals a non-blank stored id.
     */
    private fun tillIdOf(till: JSONObject?): String =
        firstNonBlank(optText(till, "id", "_id", "till_id")).orEmpty()

    /**
     * Returns the first name whose key is present, not JSON null, and whose trimmed text is
     * non-empty and not flagged by GatewayHost.isJsonNullToken. Numbers and booleans become text
     * through toString, so 8080 becomes "8080". A present but empty value falls through to the
     * next name.
     */
    private fun optText(obj: JSONObject?, vararg names: String): String? {
        if (obj == null) return null
        for (name in names) {
            if (!obj.has(name) || obj.isNull(name)) continue
            val raw = obj.opt(name)?.toString()?.trim().orEmpty()
            if (raw.isNotEmpty() && !GatewayHost.isJsonNullToken(raw)) return raw
        }
        return null
    }

    /**
     * Unlike optText, the first present, non-null key decides even when its value is not a
     * boolean. optBoolean then returns false and later names are not tried. Example:
     * {"is_gateway":"yes","isGateway":true} gives false.
     */
    private fun optBool(obj: JSONObject, vararg names: String): Boolean {
        for (name in names) {
            if (!obj.has(name) || obj.isNull(name)) continue
            return obj.optBoolean(name, false)
        }
        return false
    }

    /**
     * Trims each candidate and skips nulls, empty strings and values flagged by
     * GatewayHost.isJsonNullToken. The result is the trimmed value.
     */
    private fun firstNonBlank(vararg candidates: String?): String? =
        candidates.mapNotNull { it?.trim() }.firstOrNull { it.isNotEmpty() && !GatewayHost.isJsonNullToken(it) }

    /**
     * `promo_screen` as JSON text: an object is serialized, a string is kept only if it starts with `{`.
     */
    private fun venuePromoScreenJson(venue: JSONObject?): String? {
        // Checking isNull first matters because org.json's optString turns a JSON null into the
        // text "null", which the string branch would otherwise see.
        if (venue == null || !venue.has("promo_screen") || venue.isNull("promo_screen")) return null
        venue.optJSONObject("promo_screen")?.let { return it.toString() }
        // The text is not parsed here; it only has to start with a brace to be kept.
        val raw = venue.optString("promo_screen", "").trim()
        return raw.takeIf { it.startsWith("{") }
    }

    /**
     * Checks snake_case and then camelCase. A present key holding null returns null at once,
     * without trying the other spelling. Non-empty text decides on its own: "8080" gives 8080,
     * while "80" or "abc" give null because only 1024..65535 is accepted. The optInt branch runs
     * only when the text is empty.
     */
    private fun parseLocalApiPort(till: JSONObject): Int? {
        for (key in listOf("local_api_port", "localApiPort")) {
            if (!till.has(key)) continue
            if (till.isNull(key)) return null
            val raw = till.optString(key, "").trim()
            if (raw.isNotEmpty()) {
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
        for (obj in listOfNotNull(venue, till)) {
            if (!obj.has("price_levels") || obj.isNull("price_levels")) continue
            val raw = obj.opt("price_levels")
            // Parsing is delegated to ProductLocationResolver. An empty result from the venue
            // moves the search on to the till.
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
        // Presence alone sets each apply flag, so a present null or blank value gives an applied
        // null URL, which the summary reports as cleared.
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

    /**
     * The list order is the search order for the receive-order lookups. It is: root, till, data,
     * then data's nested objects in the listed order, then the till's nested objects. Missing
     * nests and non-object nests are skipped.
     */
    private fun collectConfigContainers(
        root: JSONObject?,
        till: JSONObject,
        data: JSONObject?
    ): List<JSONObject> {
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

    /**
     * Accepts a plain string, or an object whose url field (else its href field) holds the text.
     * Numbers and other values fall back to optString text. Blank gives null.
     */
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

    /**
     * Absolute http or https URLs pass unchanged. A relative path passes only if it starts with
     * "/" and mentions receiveOrder in any case. Anything else is rejected so the search
     * continues. Example: "/fn/receiveOrder" is kept, while "pos.test/receiveOrder" is not.
     */
    private fun normalizeUrlCandidate(s: String): String? {
        val t = s.trim()
        if (t.isBlank()) return null
        if (t.startsWith("http://", ignoreCase = true) || t.startsWith("https://", ignoreCase = true)) {
            return t
        }
        if (t.startsWith("/") && t.contains("receiveOrder", ignoreCase = true)) {
            return t
        }
        return null
    }

    private fun parseReceiveOrderUrl(root: JSONObject?, till: JSONObject, data: JSONObject?): String? {
        // `receive_order_url` on data takes priority over every other container.
        val priorityKeys = listOf("receive_order_url", "receiveOrderUrl")
        // A data value rejected by normalizeUrlCandidate does not end the search; the general
        // container pass below still runs.
        if (data != null) {
            for (key in priorityKeys) {
                val raw = pickReceiveOrderUrlString(data, key) ?: continue
                normalizeUrlCandidate(raw)?.let { return it }
            }
        }

        // The plain receiveOrder key may also hold an object with url or href, which
        // pickReceiveOrderUrlString unwraps.
        val keys = listOf(
            "receive_order_url", "receiveOrderUrl",
            "order_screen_receive_order_url", "orderScreenReceiveOrderUrl",
            "cloud_print_receive_order_url", "cloudPrintReceiveOrderUrl",
            "receiveOrder"
        )
        // Containers are searched in order, and within each container the keys in order; the first
        // accepted value wins.
        for (container in collectConfigContainers(root, till, data)) {
            for (key in keys) {
                val raw = pickReceiveOrderUrlString(container, key) ?: continue
                normalizeUrlCandidate(raw)?.let { return it }
            }
        }
        return null
    }

    /**
     * Searches the same containers as the URL lookup; at the call site the third argument is the
     * data object. The first non-blank trimmed value wins, with no URL check. optString also
     * accepts a number as its text.
     */
    private fun parseReceiveOrderAppId(
        root: JSONObject,
        tillConfig: JSONObject,
        venue: JSONObject?,
    ): String? {
        val keys = listOf(
            "receive_order_app_id",
            "receiveOrderAppId",
            "order_screen_app_id",
            "orderScreenAppId",
            "sync_app_id",
            "syncAppId",
            "base44_app_id",
            "base44AppId",
        )
        for (container in collectConfigContainers(root, tillConfig, venue)) {
            for (key in keys) {
                val value = container.optString(key, "").trim()
                if (value.isNotBlank()) return value
            }
        }
        return null
    }

    /**
     * The same container search as the app id, over four key spellings, with no format check on
     * the value.
     */
    private fun parseReceiveOrderApiKey(
        root: JSONObject,
        tillConfig: JSONObject,
        venue: JSONObject?,
    ): String? {
        val keys = listOf(
            "receive_order_api_key",
            "receiveOrderApiKey",
            "order_screen_api_key",
            "orderScreenApiKey",
        )
        for (container in collectConfigContainers(root, tillConfig, venue)) {
            for (key in keys) {
                val value = container.optString(key, "").trim()
                if (value.isNotBlank()) return value
            }
        }
        return null
    }

    /**
     * Both places that build this patch set apply to true. A null baseUrl with apply set means
     * clear the stored endpoint.
     */
    data class LocalApiEndpointSyncPatch(
        val apply: Boolean,
        val baseUrl: String?,
    ) {
        fun hasAny(): Boolean = apply
    }

    /**
     * The presence of either spelling creates a patch, even when its value is null or blank.
     */
    private fun parseLocalApiEndpointSyncPatch(till: JSONObject): LocalApiEndpointSyncPatch? {
        if (!till.has("local_api_endpoint") && !till.has("localApiEndpoint")) return null
        return LocalApiEndpointSyncPatch(
            apply = true,
            baseUrl = pickEndpointValue("local_api_endpoint", "localApiEndpoint", till),
        )
    }

    // The first key present wins; a null or blank value yields null.
    private fun pickEndpointValue(first: String, second: String, till: JSONObject): String? {
        // When the snake_case key exists but holds null, the camelCase key is not consulted.
        val key = listOf(first, second).firstOrNull { till.has(it) } ?: return null
        if (till.isNull(key)) return null
        val raw = till.optString(key, "").trim()
        return raw.ifBlank { null }
    }

    /**
     * Either spelling being present gives apply=true. The value comes from the first spelling that
     * is present and not null, else false. Example:
     * {"share_printers_enabled":null,"sharePrintersEnabled":true} gives enabled=true, unlike the
     * endpoint and key pickers.
     */
    private fun parseSharePrintersSyncPatch(till: JSONObject): SharePrintersSyncPatch? {
        if (!till.has("share_printers_enabled") && !till.has("sharePrintersEnabled")) return null
        val enabled = when {
            till.has("share_printers_enabled") && !till.isNull("share_printers_enabled") ->
                till.optBoolean("share_printers_enabled", false)
            till.has("sharePrintersEnabled") && !till.isNull("sharePrintersEnabled") ->
                till.optBoolean("sharePrintersEnabled", false)
            else -> false
        }
        return SharePrintersSyncPatch(true, enabled)
    }

    /**
     * The presence of either key creates an applied patch. A null or blank value carries a null
     * key, which the summary shows as cleared.
     */
    private fun parseLocalApiKeySyncPatch(till: JSONObject): LocalApiKeySyncPatch? {
        if (!till.has("local_api_key") && !till.has("till_local_api_key")) return null
        return LocalApiKeySyncPatch(
            true,
            pickLocalApiKeyValue("local_api_key", "till_local_api_key", till),
        )
    }

    // The first key present wins; a null or blank value yields null.
    private fun pickLocalApiKeyValue(first: String, second: String, till: JSONObject): String? {
        val key = listOf(first, second).firstOrNull { till.has(it) } ?: return null
        if (till.isNull(key)) return null
        val raw = till.optString(key, "").trim()
        return raw.ifBlank { null }
    }

    /**
     * Each apply flag comes only from key presence, and null is returned only when none of the
     * four keys exist. The URL comes from ws_base_url, else relay_url when the first is null or
     * blank, and is passed through RelayUrlNormalizer.normalizeForStorage. enabled is false when
     * its key is absent, but applyEnabled is false then too.
     */
    private fun parseTunnelSyncPatch(till: JSONObject): TunnelSyncPatch? {
        val hasEnabled = till.has("local_api_tunnel_enabled")
        val hasWsUrl =
            till.has("local_api_tunnel_ws_base_url") || till.has("local_api_tunnel_relay_url")
        val hasSecret = till.has("local_api_tunnel_registration_secret")
        if (!hasEnabled && !hasWsUrl && !hasSecret) return null

        val enabled = if (hasEnabled) till.optBoolean("local_api_tunnel_enabled", false) else false
        val wsBaseUrl = if (hasWsUrl) {
            val raw = pickTunnelUrl(till, "local_api_tunnel_ws_base_url")
                ?: pickTunnelUrl(till, "local_api_tunnel_relay_url")
            raw?.let { RelayUrlNormalizer.normalizeForStorage(it) }
        } else {
            null
        }
        // A present null or blank secret gives an applied null secret.
        val registrationSecret = if (hasSecret && !till.isNull("local_api_tunnel_registration_secret")) {
            till.optString("local_api_tunnel_registration_secret", "").trim().takeIf { it.isNotBlank() }
        } else {
            null
        }

        return TunnelSyncPatch(
            applyEnabled = hasEnabled,
            enabled = enabled,
            applyWsUrl = hasWsUrl,
            wsBaseUrl = wsBaseUrl,
            applyRegistrationSecret = hasSecret,
            registrationSecret = registrationSecret,
        )
    }

    /**
     * A missing key, a JSON null or blank text all give null.
     */
    private fun pickTunnelUrl(till: JSONObject, key: String): String? {
        if (!till.has(key)) return null
        if (till.isNull(key)) return null
        return till.optString(key, "").trim().takeIf { it.isNotBlank() }
    }

    /**
     * Only the first maxLines elements are examined, so skipped entries are not replaced from
     * later ones. Example: with a cap of 3 and items [blank, A, B, C], the result is [A, B]. Text
     * is kept untrimmed. An alignment other than exactly center, left or right becomes center.
     */
    private fun parseReceiptLines(arr: JSONArray?, maxLines: Int): List<ReceiptLineConfig> {
        if (arr == null) return emptyList()
        val out = mutableListOf<ReceiptLineConfig>()
        for (i in 0 until minOf(arr.length(), maxLines)) {
            val o = arr.optJSONObject(i) ?: continue
            val text = o.optString("text", "").takeIf { it.isNotBlank() } ?: continue
            val bold = o.optBoolean("bold", false)
            val align = o.optString("alignment", "center").let { a ->
                if (a in listOf("center", "left", "right")) a else "center"
            }
            out.add(ReceiptLineConfig(text, bold, align))
        }
        return out
    }

    /**
     * Built only by parseConfig and by copies in enrichGatewayFromTills. Those copies change only
     * the gateway host, till id and API key. orientation is always "portrait" or "landscape", and
     * most optional strings are null rather than blank.
     */
    data class TillConfig(
        val splitBillsEnabled: Boolean,
        val chargeToRoomEnabled: Boolean,
        val tillName: String?,
        val isCardTerminal: Boolean,
        val assignedPrinterId: String?,
        val venueId: String?,
        val printerRouting: List<PrinterRouting>,
        val printerStations: List<PrinterStation>,
        val elinaBaseUrl: String?,
        val elinaUsername: String?,
        val elinaPassword: String?,
        val orientation: String,
        val receiptHeader: List<ReceiptLineConfig>,
        val receiptFooter: List<ReceiptLineConfig>,
        val locationId: String?,
        val kineticIpAddress: String?,
        val kineticUsername: String?,
        val kineticPassword: String?,
        val printersFromConfig: List<JSONObject>,
        val paymentIntegration: String?,
        val nearPayEnabled: Boolean,
        val castlePayTerminalId: String?,
        val castlePayApiKey: String?,
        val castlePaySocketPort: Int?,
        val castlePaySocketHost: String?,
        val tillIpAddress: String?,
        val castlePayPackageName: String?,
        val weblinkHost: String?,
        val weblinkTid: String?,
        val weblinkPairingCode: String?,
        // Tunnel settings from the server config; null when absent.
        val tunnelSync: TunnelSyncPatch?,
        // Local API key synced from the server config.
        val localApiKeySync: LocalApiKeySyncPatch?,
        // REST/webhook endpoint toggles synced from the server config.
        val localApiEndpointSync: LocalApiEndpointSyncPatch?,
        // Shared printer routing config from the server.
        val sharePrintersSync: SharePrintersSyncPatch?,
        val receiveOrderUrl: String?,
        val multipleLocationsEnabled: Boolean,
        val defaultPriceLevel: String?,
        val receiveOrderAppId: String?,
        val receiveOrderApiKey: String?,
        // Order flow: show phone number / QR code prompts at checkout.
        val collectPhoneNumberEnabled: Boolean,
        val collectQrCodeEnabled: Boolean,
        val hansRegistrationEnabled: Boolean,
        // Whether the till shows the "Pay by Link" button.
        val payByLinkEnabled: Boolean,
        // Server-pushed URLs; null when the key is absent.
        val serverUrl: String?,
        val relayUrlsSync: RelayUrlsSyncPatch?,
        // Local API port; null when the backend does not send it.
        val localApiPort: Int?,

        // ── Venue admin settings ───────────────────────────
        val venuePriceLevelsEnabled: Boolean,
        val venuePriceLevels: List<PriceLevelRef>,
        val venuePriceLevelNames: List<String>,
        val venueBrandLogoUrl: String?,
        val venueBrandColor: String?,
        val venueBrandSecondaryColor: String?,
        val venueScreenPrimaryColor: String?,
        val venueScreenSecondaryColor: String?,
        val venueReceiptMessage: String?,
        val venuePromoMessage: String?,
        val locationName: String?,
        val businessName: String?,
        val businessId: String?,
        // Location-scoped function map, passed through verbatim.
        val functionMap: TillFunctionMap?,
        // null = the backend sends no key map layout.
        val keyMapLayout: KeyMapLayout?,
        val keyMapCatalog: KeyMapCatalog?,
        // Currency resolved by the backend, ISO-4217 lowercase ("zar"); null when absent.
        val venueCurrency: String?,
        // Location-level currency override; null = no override.
        val locationCurrency: String?,
        // Whether this till acts as a gateway.
        val isGateway: Boolean,
        // Per-till gateway connection settings.
        val flintGatewayEnabled: Boolean,
        val flintGatewayHost: String?,
        val flintGatewayTillId: String?,
        val flintGatewayApiKey: String?,
        // Promo screen config as raw JSON; null when absent.
        val venuePromoScreenJson: String?,
        // Hardware type the backend assigned this till.
        val hardwareType: String,
        val hardwareModel: String?,
    )

    // Sync Local API key
    data class LocalApiKeySyncPatch(
        val apply: Boolean,
        val apiKey: String?
    ) {
        // parseLocalApiKeySyncPatch always sets apply, so any patch it returns reports true.
        fun hasAny(): Boolean = apply
    }

    // Sync "Share Printers" toggle
    data class SharePrintersSyncPatch(
        val apply: Boolean,
        val enabled: Boolean
    ) {
        /**
         * parseSharePrintersSyncPatch always sets apply, so enabled=false with apply set means the
         * server sent the toggle as off.
         */
        fun hasAny(): Boolean = apply
    }

    // Sync relay URLs
    data class RelayUrlsSyncPatch(
        val applyPollUrl: Boolean,
        val pollUrl: String?,
        val applyResultUrl: Boolean,
        val resultUrl: String?
    ) {
        /**
         * True when either relay key was present on the till row, whatever its value.
         */
        fun hasAny(): Boolean = applyPollUrl || applyResultUrl
    }

    /**
     * alignment is always center, left or right when built by parseReceiptLines, and text is never
     * blank.
     */
    data class ReceiptLineConfig(
        val text: String,
        val bold: Boolean,
        val alignment: String
    )

    /**
     * name is the id itself when the server sent no name key.
     */
    data class PrinterStation(
        val id: String,
        val name: String,
        /** Station type; may be null. */
        val stationType: String? = null
    )

    /**
     * Both ids are non-blank when built by parseConfig.
     */
    data class PrinterRouting(
        val printerStationId: String,
        val printerId: String
    )

    /**
     * Optional tunnel fields from the config payload.
     * Each apply flag marks whether its field is to be applied.
     */
    data class TunnelSyncPatch(
        val applyEnabled: Boolean,
        val enabled: Boolean,
        val applyWsUrl: Boolean,
        val wsBaseUrl: String?,
        val applyRegistrationSecret: Boolean,
        val registrationSecret: String?
    ) {
        /**
         * True when any tunnel key was present on the till row.
         */
        fun hasAny(): Boolean = applyEnabled || applyWsUrl || applyRegistrationSecret
    }
}
