package com.veltevel.data.api

import com.veltevel.data.sync.PriceLevelRef
import com.veltevel.ui.TillFunctionMap
import com.veltevel.ui.keymap.KeyMapCatalog
import com.veltevel.ui.keymap.KeyMapLayout
import org.json.JSONObject

/**
 * This class only holds the nested TillConfig. Of its fields, only hardwareModel has a default, so
 * every other value, including each nullable one, must be passed when a TillConfig is built.
 * Orientation and hardwareType are the only strings that can never be null. Printer entries stay
 * as raw JSONObject items and promo screen settings stay as a JSON string, so this type does not
 * check their contents. As a data class, its equals, hashCode and copy cover every field,
 * including the JSONObject list.
 */
class TillConfigApi {
    // Settings of a till.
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
        val tunnelSync: TunnelSyncPatch?,
        val localApiKeySync: LocalApiKeySyncPatch?,
        val localApiEndpointSync: LocalApiEndpointSyncPatch?,
        val sharePrintersSync: SharePrintersSyncPatch?,
        val receiveOrderUrl: String?,
        val multipleLocationsEnabled: Boolean,
        val defaultPriceLevel: String?,
        val receiveOrderAppId: String?,
        val receiveOrderApiKey: String?,
        val collectPhoneNumberEnabled: Boolean,
        val collectQrCodeEnabled: Boolean,
        val hansRegistrationEnabled: Boolean,
        val payByLinkEnabled: Boolean,
        val serverUrl: String?,
        val relayUrlsSync: RelayUrlsSyncPatch?,
        val localApiPort: Int?,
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
        val functionMap: TillFunctionMap?,
        val keyMapLayout: KeyMapLayout?,
        val keyMapCatalog: KeyMapCatalog?,
        val venueCurrency: String?,
        val locationCurrency: String?,
        val isGateway: Boolean,
        val flintGatewayEnabled: Boolean,
        val flintGatewayHost: String?,
        val flintGatewayTillId: String?,
        val flintGatewayApiKey: String?,
        // Promo screen settings, held as a JSON string.
        val venuePromoScreenJson: String?,
        // POS+ hardware type.
        val hardwareType: String,
        // Smart Display tablet model.
        val hardwareModel: String? = null
    )
}
