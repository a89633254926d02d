package com.veltevel.data.api

import com.veltevel.data.agent.GatewayHost
import com.veltevel.data.prefs.TillHardwareType
import com.veltevel.localapi.RelayUrlNormalizer
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class TillConfigApi(private val baseUrl: String) {

    companion object {
        /**
         * Returns null when there is no patch or no field applies. Otherwise it describes only the
         * fields the response carried.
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
            if (patch.applyRegistrationSecret) {
                parts.add(
                    if (!patch.registrationSecret.isNullOrBlank()) "relay secret updated" else "relay secret unchanged"
                )
            }
            return parts.joinToString(", ")
        }

        /** One-line description of local API key sync (never includes the key). */
        fun localApiKeySyncSummaryForDisplay(patch: TillConfigApi.LocalApiKeySyncPatch?): String? {
            if (patch == null || !patch.hasAny()) return null
            // Only the presence of the key is reported, never its value.
            return if (!patch.apiKey.isNullOrBlank()) {
                "local API key updated"
            } else {
                "local API key cleared"
            }
        }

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

        fun sharePrintersSyncSummaryForDisplay(
            patch: TillConfigApi.SharePrintersSyncPatch?,
        ): String? {
            if (patch == null || !patch.hasAny()) return null
            return if (patch.enabled) "share printers on" else "share printers off"
        }

        /**
         * An explicit URL takes precedence over the app id. Only the host is shown, never the path
         * or query. A URL without a host shows "(relative)", and one that fails to parse shows
         * "?".
         */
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

        fun configSyncSummaryForDisplay(config: TillConfig): String? {
            val tunnel = tunnelSyncSummaryForDisplay(config.tunnelSync)
            val localKey = localApiKeySyncSummaryForDisplay(config.localApiKeySync)
            val localEndpoint = localApiEndpointSyncSummaryForDisplay(config.localApiEndpointSync)
            val sharePrinters = sharePrintersSyncSummaryForDisplay(config.sharePrintersSync)
            val relayUrls = relayUrlsSyncSummaryForDisplay(config.relayUrlsSync)
            val orderSummary = receiveOrderSummaryForDisplay(config)
            val hans = if (config.hansRegistrationEnabled) "HANS registration on" else null
            val priceLevels = if (config.venuePriceLevelsEnabled) {
                "price levels (${config.venuePriceLevels.size})"
            } else {
                null
            }
            val functionMap = config.functionMap?.name?.let { "function map: ${it}" }
            // Fallback chain: the layout's key set name, then the count of catalog sets if there
            // are any, then "(none)".
            val keySet = config.keyMapLayout?.keySet?.name?.let { "key set: $it" }
                ?: config.keyMapCatalog?.sets?.takeIf { it.isNotEmpty() }
                    ?.let { "key sets available (${it.size})" }
                ?: "key set: (none)"
            // isGateway takes precedence over flintGatewayEnabled. The till id suffix is added
            // only when one is set.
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
            // TillHardwareType.NONE leaves hardware out of the summary.
            val hardware = when (TillHardwareType.fromApi(config.hardwareType)) {
                TillHardwareType.SUNMI ->
                    "hardware: sunmi" + (config.hardwareModel?.let { " $it" } ?: "")
                TillHardwareType.ECLINE -> "hardware: ecline"
                TillHardwareType.ECLINE_REAR_SCREEN -> "hardware: ecline rear screen"
                TillHardwareType.NONE -> null
            }
            // This list fixes the display order. Null entries are dropped and the rest are joined
            // with "; ".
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

        fun configSyncSummaryForLog(config: TillConfig): String {
            return configSyncSummaryForDisplay(config)
                ?: "config: no local_api_tunnel_* / local_api_key / local_api_endpoint in response (on-device unchanged)"
        }
    }

    private fun parseReceiveOrderAppId(
        root: JSONObject,
        tillConfig: JSONObject?,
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
        // Containers are searched in the order collectConfigContainers returns them, so any listed
        // key in an earlier container beats every key in a later one. Blank values are skipped.
        for (container in collectConfigContainers(root, tillConfig, venue)) {
            for (key in keys) {
                val value = container.optString(key, "").trim()
                if (value.isNotBlank()) return value
            }
        }
        return null
    }

    private fun parseReceiveOrderApiKey(
        root: JSONObject,
        tillConfig: JSONObject?,
        venue: JSONObject?,
    ): String? {
        val keys = listOf(
            "receive_order_api_key",
            "receiveOrderApiKey",
            "order_screen_api_key",
            "orderScreenApiKey",
        )
        // Same search order as parseReceiveOrderAppId: earlier containers win, and blank values
        // are skipped.
        for (container in collectConfigContainers(root, tillConfig, venue)) {
            for (key in keys) {
                val value = container.optString(key, "").trim()
                if (value.isNotBlank()) return value
            }
        }
        return null
    }

    data class LocalApiEndpointSyncPatch(
        val apply: Boolean,
        val baseUrl: String?,
    ) {
        /**
         * Parsing only builds this with apply set to true. A null baseUrl therefore means clear,
         * not skip.
         */
        fun hasAny(): Boolean = apply
    }

    private fun parseLocalApiEndpointSyncPatch(till: JSONObject): LocalApiEndpointSyncPatch? {
        // Key presence alone creates the patch, even with a null value, and that clears the stored
        // base URL. An absent key returns null, so nothing is changed.
        if (!till.has("local_api_endpoint") && !till.has("localApiEndpoint")) return null
        return LocalApiEndpointSyncPatch(
            apply = true,
            baseUrl = pickEndpointValue("local_api_endpoint", "localApiEndpoint", till),
        )
    }

    // The first key present wins; a null or blank value yields null.
    private fun pickEndpointValue(first: String, second: String, till: JSONObject): String? {
        val key = listOf(first, second).firstOrNull { till.has(it) } ?: return null
        if (till.isNull(key)) return null
        val raw = till.optString(key, "").trim()
        return raw.ifBlank { null }
    }

    private fun parseSharePrintersSyncPatch(till: JSONObject): SharePrintersSyncPatch? {
        if (!till.has("share_printers_enabled") && !till.has("sharePrintersEnabled")) return null
        // Unlike pickEndpointValue, a null snake_case value falls through to the camelCase key. A
        // missing or non-boolean value reads as false.
        val enabled = when {
            till.has("share_printers_enabled") && !till.isNull("share_printers_enabled") ->
                till.optBoolean("share_printers_enabled", false)
            till.has("sharePrintersEnabled") && !till.isNull("sharePrintersEnabled") ->
                till.optBoolean("sharePrintersEnabled", false)
            else -> false
        }
        // Apply is always true here, so a present key with a null value turns sharing off.
        return SharePrintersSyncPatch(true, enabled)
    }

    private fun parseLocalApiKeySyncPatch(till: JSONObject): LocalApiKeySyncPatch? {
        // A present key with a null or blank value produces a null apiKey, which the summary
        // reports as cleared.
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

    private fun parseTunnelSyncPatch(till: JSONObject): TunnelSyncPatch? {
        // Each field is tracked separately so that only fields present in the response are
        // applied. A response with none of these keys yields null.
        val hasEnabled = till.has("local_api_tunnel_enabled")
        val hasWsUrl =
            till.has("local_api_tunnel_ws_base_url") || till.has("local_api_tunnel_relay_url")
        val hasSecret = till.has("local_api_tunnel_registration_secret")
        if (!hasEnabled && !hasWsUrl && !hasSecret) return null

        // When the key is absent, enabled is false but applyEnabled is also false, so the value is
        // ignored.
        val enabled = if (hasEnabled) till.optBoolean("local_api_tunnel_enabled", false) else false
        // A null or blank ws_base_url falls through to relay_url. If both are empty, applyWsUrl
        // stays true with a null URL, which is reported as cleared.
        val wsBaseUrl = if (hasWsUrl) {
            val raw = pickTunnelUrl(till, "local_api_tunnel_ws_base_url")
                ?: pickTunnelUrl(till, "local_api_tunnel_relay_url")
            raw?.let { RelayUrlNormalizer.normalizeForStorage(it) }
        } else {
            null
        }
        // A null or blank secret becomes null while applyRegistrationSecret stays true. The
        // display summary calls this "unchanged", not cleared.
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

    private fun pickTunnelUrl(till: JSONObject, key: String): String? {
        if (!till.has(key)) return null
        if (till.isNull(key)) return null
        return till.optString(key, "").trim().takeIf { it.isNotBlank() }
    }

    /**
     * Only the first maxLines entries are read, and skipped ones still count toward the cap. With
     * maxLines 3 and entries [line, non-object, line, line], two lines come back. A zero or
     * negative cap gives an empty list.
     */
    private fun parseReceiptLines(arr: JSONArray?, maxLines: Int): List<ReceiptLineConfig> {
        if (arr == null) return emptyList()
        val out = mutableListOf<ReceiptLineConfig>()
        for (i in 0 until minOf(arr.length(), maxLines)) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries whose text is missing or whitespace-only are dropped. Kept text is not
            // trimmed, so leading spaces reach the receipt.
            val text = o.optString("text", "").takeIf { it.isNotBlank() } ?: continue
            val bold = o.optBoolean("bold", false)
            // Matching is case-sensitive, so "Left" or any unknown value falls back to center.
            val align = o.optString("alignment", "center").let { a ->
                if (a in listOf("center", "left", "right")) a else "center"
            }
            out.add(ReceiptLineConfig(text, bold, align))
        }
        return out
    }

}
