package com.veltevel.data.api

import com.veltevel.data.sync.PriceLevelRef
import com.veltevel.ui.TillFunctionMap
import com.veltevel.ui.keymap.KeyMapCatalog
import com.veltevel.ui.keymap.KeyMapLayout
import org.json.JSONObject

class TillConfigApi {

    /**
     * The generated toString and equals cover every property, including the Elina, Kinetic, Castle
     * Pay, Weblink, gateway and receive-order passwords and API keys, so printing a TillConfig
     * prints those too. A null sync patch means the payload had none. That is a separate state
     * from a present patch whose apply flags are all false.
     */
    data class TillConfig(
        val splitBillsEnabled: Boolean,
        val chargeToRoomEnabled: Boolean,
        val tillName: String,
        val isCardTerminal: Boolean,
        val assignedPrinterId: String?,
        val venueId: String?,
        /** Routings this till has: (printer station, printer). */
        val printerRouting: List<PrinterRouting>,
        /** Printer stations at this till (id + name), for resolving station to name. */
        val printerStations: List<PrinterStation>,
        val elinaBaseUrl: String?,
        val elinaUsername: String?,
        val elinaPassword: String?,
        val orientation: String?,
        val receiptHeader: List<ReceiptLineConfig>,
        val receiptFooter: List<ReceiptLineConfig>,
        val locationId: String?,
        val kineticIpAddress: String?,
        val kineticUsername: String?,
        val kineticPassword: String?,
        /** Printers from venue config. */
        val printersFromConfig: List<JSONObject>,
        /** Payment integration name. */
        val paymentIntegration: String?,
        /** When true, use near-field card payments. */
        val nearPayEnabled: Boolean,
        /** Castle Pay: terminal ID. */
        val castlePayTerminalId: String?,
        /** Castle Pay: API key. */
        val castlePayApiKey: String?,
        /** Castle Pay: socket server port. */
        val castlePaySocketPort: Int?,
        /** Castle Pay: optional socket host. */
        val castlePaySocketHost: String?,
        /** Till's IP address. */
        val tillIpAddress: String?,
        /** Castle Pay: Android package name. */
        val castlePayPackageName: String?,
        /** Weblink: merchant host (IP or domain). */
        val weblinkHost: String?,
        /** Weblink: terminal ID (TID). */
        val weblinkTid: String?,
        /** Weblink: pairing code. */
        val weblinkPairingCode: String?,
        /** Tunnel sync patch. Null if not present in payload. */
        val tunnelSync: TunnelSyncPatch?,
        /** Local API key sync patch. Null when not present. */
        val localApiKeySync: LocalApiKeySyncPatch?,
        /** Local API endpoint sync patch. Null when not present. */
        val localApiEndpointSync: LocalApiEndpointSyncPatch?,
        /** "Share Printers" toggle sync patch. Null when not present. */
        val sharePrintersSync: SharePrintersSyncPatch?,
        /** Receive Order URL. Null if not present. */
        val receiveOrderUrl: String?,
        /** True when the venue has more than one location. */
        val multipleLocationsEnabled: Boolean,
        /** Default price level for orders without one. */
        val defaultPriceLevel: String?,
        /** App ID for the receive-order API. */
        val receiveOrderAppId: String?,
        /** API key for the receive-order API. */
        val receiveOrderApiKey: String?,
        /** When true, prompt the cashier to collect a phone number for each payment. */
        val collectPhoneNumberEnabled: Boolean,
        /** When true, prompt the cashier to scan a QR code for each payment. */
        val collectQrCodeEnabled: Boolean,
        /** When true, hand registration is available during payment. */
        val hansRegistrationEnabled: Boolean,
        /** True = pay-by-link allowed. */
        val payByLinkEnabled: Boolean,
        /** Server URL. Null if not present. */
        val serverUrl: String?,
        /** Relay URLs sync patch. Null when not present. */
        val relayUrlsSync: RelayUrlsSyncPatch?,
        /** Local API port. Null if not present. */
        val localApiPort: Int?,
        /** True if the venue has any price levels configured. */
        val venuePriceLevelsEnabled: Boolean,
        /** Price levels configured for the venue. */
        val venuePriceLevels: List<PriceLevelRef>,
        /** Names of all price levels configured for the venue. */
        val venuePriceLevelNames: List<String>,
        /** Venue brand logo URL. Null if not set. */
        val venueBrandLogoUrl: String?,
        /** Venue primary brand color. Null if not set. */
        val venueBrandColor: String?,
        /** Venue secondary brand color. Null if not set. */
        val venueBrandSecondaryColor: String?,
        /** Customer screen primary color. Null if not set. */
        val venueScreenPrimaryColor: String?,
        /** Customer screen secondary color. Null if not set. */
        val venueScreenSecondaryColor: String?,
        /** Receipt custom message. Null if not set. */
        val venueReceiptMessage: String?,
        /** Promotional message configured for the venue. Null if not set. */
        val venuePromoMessage: String?,
        /** Branch name when the till is assigned to a location. Null if no location. */
        val locationName: String?,
        /** Business name the branch belongs to. */
        val businessName: String?,
        /** Business id. */
        val businessId: String?,
        /** Function map from till config. */
        val functionMap: TillFunctionMap?,
        /** Key map layout. */
        val keyMapLayout: com.veltevel.ui.keymap.KeyMapLayout?,
        /** Key map catalog. */
        val keyMapCatalog: com.veltevel.ui.keymap.KeyMapCatalog?,
        /** Currency code for the venue. */
        val venueCurrency: String?,
        /** Currency code for the device's location. */
        val locationCurrency: String?,
        val isGateway: Boolean,
        val flintGatewayEnabled: Boolean,
        val flintGatewayHost: String?,
        val flintGatewayTillId: String?,
        val flintGatewayApiKey: String?,
        /** JSON blob for the promo screen, kept opaque. */
        val venuePromoScreenJson: String?,
        /** Raw hardware type from the venue config. */
        val hardwareType: String?,
        /** Raw hardware model from the venue config. */
        val hardwareModel: String?
    )

    // Sync Local API key
    data class LocalApiKeySyncPatch(
        val apply: Boolean,
        val apiKey: String?
    ) {
        // Only the apply flag counts. A null apiKey with apply = true returns true, and a non-null
        // key with apply = false returns false.
        fun hasAny(): Boolean = apply
    }

    // Sync "Share Printers" toggle
    data class SharePrintersSyncPatch(
        val apply: Boolean,
        val enabled: Boolean
    ) {
        /**
         * The enabled value is ignored here, so a patch that turns sharing off (apply = true,
         * enabled = false) still reports a change.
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
         * The apply flags alone decide the result; the URL values are never checked. For example,
         * applyPollUrl = false with applyResultUrl = true and resultUrl = null still returns true,
         * so a null URL with its flag set counts as a change.
         */
        fun hasAny(): Boolean = applyPollUrl || applyResultUrl
    }

    /**
     * Alignment stays the raw string from the config, and no set of allowed values is enforced
     * here.
     */
    data class ReceiptLineConfig(
        val text: String,
        val bold: Boolean,
        val alignment: String
    )

    /**
     * stationType defaults to null, so callers without a type can leave it out.
     */
    data class PrinterStation(
        val id: String,
        val name: String,
        /** Station type; may be null. */
        val stationType: String? = null
    )

    /**
     * Links a station to a printer by id only. The station's name comes from the matching
     * PrinterStation in printerStations.
     */
    data class PrinterRouting(
        val printerStationId: String,
        val printerId: String
    )

}
