package com.veltevel.data.api

import android.util.Log
import com.veltevel.data.agent.GatewayHost
import com.veltevel.data.prefs.TillHardwareModel
import com.veltevel.data.prefs.TillHardwareType
import com.veltevel.data.sync.ProductLocationResolver
import org.json.JSONArray
import org.json.JSONObject

class TillConfigApi {

    companion object {
        private const val MAX_RECEIPT_LINES = 3
        private const val MAX_RECEIPT_HEADER_LINES = 4
    }

    /**
     * Only a missing till object fails the parse. Every other field is optional and falls back to
     * null, false or a default. The exception is the getBoolean calls below, which throw on a
     * non-boolean value.
     */
    @Throws(Exception::class)
    private fun parseConfig(obj: JSONObject): TillConfig {
        // The till object may sit at the top level or under data.
        val tillObj =
            obj.optJSONObject("till")
                ?: obj.optJSONObject("data")?.optJSONObject("till")
                ?: run {
                    // names() returns null for an empty object, so the log shows "null" in that
                    // case.
                    val topKeys = obj.names()
                    Log.e(
                        "TillConfigApi",
                        "fetchConfig: missing till object. Top-level keys: ${topKeys?.toString()}",
                    )
                    throw Exception(
                        "Invalid config response (missing till). Check API returns data.till.",
                    )
                }
        // data.venue is preferred over till.venue. Every venue fallback below reads from whichever
        // one was found.
        val venueObj = obj.optJSONObject("data")?.optJSONObject("venue") ?: tillObj.optJSONObject("venue")
        // The till's own venue_id wins over the venue object's id. A blank value counts as absent.
        val venueId =
            tillObj.optString("venue_id", "").takeIf { it.isNotBlank() }
                ?: venueObj
                    ?.optString("id", "")
                    ?.takeIf { it.isNotBlank() }
        val locationId = tillObj.optString("location_id", "").takeIf { it.isNotBlank() }
        val orientationRaw = tillObj.optString("orientation", "landscape").trim().lowercase()
        // After trim and lowercase, only "portrait" is kept. Anything else, including a missing
        // value, becomes landscape, e.g. " Portrait" gives portrait and "upright" gives landscape.
        val orientation = if (orientationRaw == "portrait") "portrait" else "landscape"
        // The header allows up to 4 lines and the footer up to 3.
        val receiptHeader =
            parseReceiptLines(tillObj.optJSONArray("receipt_header"), MAX_RECEIPT_HEADER_LINES)
        val receiptFooter =
            parseReceiptLines(tillObj.optJSONArray("receipt_footer"), MAX_RECEIPT_LINES)
        val kineticIpAddress = tillObj.optString("kinetic_ip_address", "").takeIf { it.isNotBlank() }
        val kineticUsername = tillObj.optString("kinetic_username", "").takeIf { it.isNotBlank() }
        val kineticPassword = tillObj.optString("kinetic_password", "").takeIf { it.isNotBlank() }
        // The till value is tried before data for each Elina field, and the fields are resolved
        // independently. Each can therefore come from a different level.
        val elinaBaseUrl =
            tillObj.optString("elina_base_url", "").takeIf { it.isNotBlank() }
                ?: obj.optJSONObject("data")?.optString("elina_base_url", "")?.takeIf { it.isNotBlank() }
        val elinaUsername =
            tillObj.optString("elina_username", "").takeIf { it.isNotBlank() }
                ?: obj.optJSONObject("data")?.optString("elina_username", "")?.takeIf { it.isNotBlank() }
        val elinaPassword =
            tillObj.optString("elina_password", "").takeIf { it.isNotBlank() }
                ?: obj.optJSONObject("data")?.optString("elina_password", "")?.takeIf { it.isNotBlank() }
        val printerRouting = mutableListOf<PrinterRouting>()
        val routingArr = tillObj.optJSONArray("printer_routing") ?: JSONArray()
        for (i in 0 until routingArr.length()) {
            // Each entry is guarded separately so one bad entry is logged and skipped instead of
            // dropping the whole routing list.
            try {
                val r = routingArr.optJSONObject(i) ?: continue
                val stationId = r.optString("printer_station_id", "").takeIf { it.isNotBlank() }
                val printerId = r.optString("printer_id", "").takeIf { it.isNotBlank() }
                // An entry needs both ids to be non-blank, otherwise it is silently dropped.
                if (stationId != null && printerId != null) {
                    printerRouting.add(PrinterRouting(printerStationId = stationId, printerId = printerId))
                }
            } catch (e: Exception) {
                Log.w("TillConfigApi", "fetchConfig: skip invalid printer_routing entry at $i", e)
            }
        }
        val printerStations = mutableListOf<PrinterStation>()
        val psArr =
            obj.optJSONObject("data")?.optJSONArray("printer_stations") ?: JSONArray()
        for (i in 0 until psArr.length()) {
            val p = psArr.optJSONObject(i) ?: continue
            // Stations without an id are skipped. A missing name falls back to the id.
            val id = p.optString("id", "").takeIf { it.isNotBlank() } ?: continue
            printerStations.add(
                PrinterStation(
                    id = id,
                    name = p.optString("name", id),
                    stationType = p.optString("station_type", "").takeIf { it.isNotBlank() },
                ),
            )
        }
        val printersList = mutableListOf<JSONObject>()
        // data.printers replaces till.printers entirely; the two arrays are never merged.
        // Non-object entries are dropped.
        val dataObj = obj.optJSONObject("data")
        (dataObj?.optJSONArray("printers") ?: tillObj.optJSONArray("printers") ?: JSONArray()).let { printersArr ->
            for (i in 0 until printersArr.length()) {
                val p = printersArr.optJSONObject(i) ?: continue
                printersList.add(p)
            }
        }
        val isCardTerminal =
            when {
                // The snake_case key is checked before camelCase, using has(). An explicit false
                // under the snake key therefore wins over true under the camel key. getBoolean
                // throws on a value that is neither a boolean nor "true"/"false", and that aborts
                // the whole parse.
                tillObj.has("is_card_terminal") -> tillObj.getBoolean("is_card_terminal")
                tillObj.has("isCardTerminal") -> tillObj.getBoolean("isCardTerminal")
                else -> false
            }
        val paymentIntegration =
            tillObj.optString("payment_integration", "").takeIf { it.isNotBlank() }
                ?: tillObj.optString("paymentIntegration", "").takeIf { it.isNotBlank() }
        // Unlike the has() chains, the two spellings are OR-ed, so either one being true enables
        // the flag.
        val nearPayEnabled =
            tillObj.optBoolean("near_pay_enabled", false) ||
                tillObj.optBoolean("nearPayEnabled", false)
        val castlePayTerminalId =
            tillObj.optString("castle_pay_terminal_id", "").takeIf { it.isNotBlank() }
        val castlePayApiKey = tillObj.optString("castle_pay_api_key", "").takeIf { it.isNotBlank() }
        // optString returns numbers as text, so both 9100 and "9100" parse. Non-numeric text gives
        // null.
        val castlePaySocketPort =
            tillObj.optString("castle_pay_socket_port", "").takeIf { it.isNotBlank() }?.toIntOrNull()
        val castlePayPackageName =
            tillObj.optString("castle_pay_package_name", "").takeIf { it.isNotBlank() }
        // The three host keys are tried in order and the first non-blank one wins.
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
        // castle_pay_socket_host is preferred over castle_pay_socket_ip.
        val castlePaySocketHost =
            tillObj.optString("castle_pay_socket_host", "").takeIf { it.isNotBlank() }
                ?: tillObj.optString("castle_pay_socket_ip", "").takeIf { it.isNotBlank() }
        // An IP that GatewayHost.isUsable rejects becomes null. That also stops the endpoint URL
        // from being built from it.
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
                            localApiEnabled = true,
                            serverUrlToPersist = "http://$ipAddress:$port",
                        )
                    } else {
                        null
                    }
                }
        val relayUrlsPatch = parseRelayUrlsSyncPatch(tillObj)
        // The port is read again so the config carries it even when an explicit endpoint patch
        // made the built URL unnecessary.
        val localApiPort = parseLocalApiPort(tillObj)
        // The server URL is read only from data, never from the till, and is trimmed before the
        // blank check.
        val serverUrl =
            obj.optJSONObject("data")?.optString("server_url", "")?.trim()?.takeIf { it.isNotEmpty() }
        val receiveOrderUrl = parseReceiveOrderUrl(obj, tillObj, dataObj)
        val receiveOrderAppId = parseReceiveOrderAppId(obj, tillObj, dataObj)
        val receiveOrderApiKey = parseReceiveOrderApiKey(obj, tillObj, dataObj)
        // This flag is read only from the venue. With no venue it is always false.
        val multipleLocationsEnabled =
            when {
                venueObj?.has("multiple_locations_enabled") == true ->
                    venueObj.optBoolean("multiple_locations_enabled", false)
                venueObj?.has("multipleLocationsEnabled") == true ->
                    venueObj.optBoolean("multipleLocationsEnabled", false)
                else -> false
            }
        val priceLevels = parseVenuePriceLevels(venueObj, tillObj)
        // Names keep the order of the parsed price levels.
        val priceLevelNames = priceLevels.map { it.name }
        // First non-blank default price level, till before venue.
        val defaultPriceLevelRaw =
            listOfNotNull(tillObj, venueObj)
                .asSequence()
                .map { it.optString("default_price_level", "") }
                .mapNotNull { it.trim().takeIf { value -> value.isNotBlank() } }
                .firstOrNull()
        // The raw name is passed with the parsed levels so it can be checked against them rather
        // than stored as sent.
        val defaultPriceLevel =
            ProductLocationResolver.sanitizeDefaultPriceLevelName(defaultPriceLevelRaw, priceLevels)
        val collectPhoneNumberEnabled =
            tillObj.optBoolean("collect_phone_number_enabled", false) ||
                tillObj.optBoolean("collectPhoneNumberEnabled", false)
        val collectQrCodeEnabled =
            tillObj.optBoolean("collect_qr_code_enabled", false) ||
                tillObj.optBoolean("collectQrCodeEnabled", false)
        val hansRegistrationEnabled =
            when {
                tillObj.has("hans_registration_enabled") ->
                    tillObj.optBoolean("hans_registration_enabled", false)
                tillObj.has("hansRegistrationEnabled") ->
                    tillObj.optBoolean("hansRegistrationEnabled", false)
                else -> false
            }
        // The till keys take precedence over the venue keys. A till key set to false stops the
        // search, so a venue true is ignored.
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
        // The venue is checked before the till here, the reverse of payByLinkEnabled. Whichever
        // key is present first decides, even when it is false.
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
        // The currency is trimmed and uppercased, e.g. " gbp" becomes "GBP". Blank means absent.
        val locationCurrency =
            obj.optJSONObject("data")
                ?.optJSONObject("location")
                ?.optString("currency", "")
                ?.trim()
                ?.uppercase()
                ?.takeIf { it.isNotBlank() }
        val businessObj = obj.optJSONObject("data")?.optJSONObject("business")
        val businessName = businessObj?.optString("name", "")?.takeIf { it.isNotBlank() }
        // id is preferred over _id.
        val businessId =
            businessObj?.optString("id", "")?.takeIf { it.isNotBlank() }
                ?: businessObj?.optString("_id", "")?.takeIf { it.isNotBlank() }
        val functionMap =
            com.veltevel.ui.TillFunctionMap.parse(
                obj.optJSONObject("data")?.optJSONObject("function_map"),
            )
        val keyMapLayout =
            com.veltevel.ui.keymap.KeyMapLayout.parseFromConfigData(
                data = obj.optJSONObject("data"),
                tillObj = tillObj,
            )
        val keyMapCatalog =
            com.veltevel.ui.keymap.KeyMapLayout.parseCatalogFromConfigData(
                data = obj.optJSONObject("data"),
                tillObj = tillObj,
                fallbackLayout = keyMapLayout,
            ).takeIf { it.sets.isNotEmpty() || it.maps.isNotEmpty() }
        val venueCurrency =
            venueObj?.optString("currency", "")?.trim()?.uppercase()?.takeIf { it.isNotBlank() }
        val isGateway = optBool(tillObj, "is_gateway", "isGateway")
        // The gateway is enabled if either the till or the venue enables it.
        val flintGatewayEnabled =
            optBool(tillObj, "flint_gateway_enabled", "flintGatewayEnabled") ||
                (venueObj?.let {
                    optBool(it, "flint_gateway_enabled", "flintGatewayEnabled")
                } ?: false)
        // Till keys are tried before the venue's. The venue only supplies the snake_case key.
        val flintGatewayHost =
            firstNonBlank(
                optText(tillObj, "flint_gateway_host", "flintGatewayHost", "gateway_host"),
                optText(venueObj, "flint_gateway_host"),
            )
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
        // The type is normalised through fromApi and back to apiValue, so raw payload spellings
        // never reach TillConfig.
        val hardwareType =
            TillHardwareType
                .fromApi(
                    firstNonBlank(
                        tillObj.optString("hardware_type", ""),
                        tillObj.optString("hardwareType", ""),
                    ),
                ).apiValue
        // A model is kept only for SUNMI hardware. For any other type it is null even if the
        // payload sends one.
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
        // These two default to true when absent, unlike the other flags, which default to false.
        val splitBillsEnabled = tillObj.optBoolean("split_bills_enabled", true)
        val chargeToRoomEnabled = tillObj.optBoolean("charge_to_room_enabled", true)
        val tillName = tillObj.optString("name", "").takeIf { it.isNotBlank() }
        val assignedPrinterId =
            tillObj.optString("assigned_printer_id", "").takeIf { it.isNotBlank() }
        val brandLogoUrl =
            venueObj?.optString("brand_logo_url", "")?.takeIf { it.isNotBlank() }
                ?: venueObj?.optString("brandLogoUrl", "")?.takeIf { it.isNotBlank() }
        val brandColor = venueObj?.optString("brand_color", "")?.takeIf { it.isNotBlank() }
        val brandSecondaryColor = venueObj?.optString("brand_secondary_color", "")?.takeIf { it.isNotBlank() }
        val screenPrimaryColor = venueObj?.optString("screen_primary_color", "")?.takeIf { it.isNotBlank() }
        val screenSecondaryColor = venueObj?.optString("screen_secondary_color", "")?.takeIf { it.isNotBlank() }
        val receiptMessage = venueObj?.optString("receipt_message", "")?.takeIf { it.isNotBlank() }
        // The first non-blank of the five venue messages is used, in this order. A missing venue
        // contributes only empty strings.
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
            printers = printersList,
            paymentIntegration = paymentIntegration,
            nearPayEnabled = nearPayEnabled,
            castlePayTerminalId = castlePayTerminalId,
            castlePayApiKey = castlePayApiKey,
            castlePaySocketPort = castlePaySocketPort,
            castlePaySocketHost = castlePaySocketHost,
            ipAddress = ipAddress,
            castlePayPackageName = castlePayPackageName,
            weblinkHost = weblinkHost,
            weblinkTid = weblinkTid,
            weblinkPairingCode = weblinkPairingCode,
            tunnelPatch = tunnelPatch,
            localApiKeyPatch = localApiKeyPatch,
            localApiServerPatch = localApiEndpointPatch,
            sharePrintersPatch = sharePrintersPatch,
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
            relayUrlsPatch = relayUrlsPatch,
            localApiPort = localApiPort,
            priceLevelsEnabled = priceLevelsEnabled,
            priceLevels = priceLevels,
            priceLevelNames = priceLevelNames,
            brandLogoUrl = brandLogoUrl,
            brandColor = brandColor,
            brandSecondaryColor = brandSecondaryColor,
            screenPrimaryColor = screenPrimaryColor,
            screenSecondaryColor = screenSecondaryColor,
            receiptMessage = receiptMessage,
            screenMessage = screenMessage,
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
}
