package com.veltevel.data.api

import com.veltevel.data.sync.PriceLevelRef
import com.veltevel.ui.TillFunctionMap
import com.veltevel.ui.keymap.KeyMapCatalog
import com.veltevel.ui.keymap.KeyMapLayout
import org.json.JSONObject

class TillConfigApi {

    data class PrinterRouting(
        val name: String,
        val enabled: Boolean,
        val copies: Int,
        val categories: List<String>
    )

    /**
     * Unlike PrinterRouting, this holds category keys rather than names and may name the printer
     * it is bound to.
     */
    data class PrinterStation(
        val name: String,
        val enabled: Boolean,
        val copies: Int,
        val categoryKeys: List<String>,
        val assignedPrinter: String?
    )

    /**
     * Alignment is free text here, so no value is checked at this point.
     */
    data class ReceiptLineConfig(
        val text: String, val bold: Boolean, val large: Boolean,
        val alignment: String, val enabled: Boolean
    )

    /**
     * Every field is nullable, so a patch can carry any subset of tunnel settings. A null field is
     * not an empty string.
     */
    data class TunnelSyncPatch(
        val enabled: Boolean?,
        val url: String?, val token: String?, val subdomain: String?, val mode: String?
    )

    /**
     * The key itself is nullable, separate from the whole patch being null in TillConfig.
     */
    data class LocalApiKeySyncPatch(val key: String?)

    /**
     * The three toggles are independent nullables, so one can be present while the others are not.
     */
    data class LocalApiEndpointSyncPatch(
        val restEnabled: Boolean?,
        val webhookEnabled: Boolean?,
        val webhookUrl: String?
    )

    /**
     * Entries are untyped maps with Any values, so readers must check and cast each value
     * themselves. A null config is distinct from an empty list.
     */
    data class SharePrintersSyncPatch(val config: List<Map<String, Any>>?)

    /**
     * Either URL may come without the other.
     */
    data class RelayUrlsSyncPatch(val elinaPS4Url: String?, val elinaRelayUrl: String?)

    /**
     * Data-class equality compares every field, but the JSONObject entries in printersFromConfig
     * compare by identity, so two configs built from the same JSON are never equal. Compare fields
     * directly when checking whether a config changed.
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
}
