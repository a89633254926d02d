package com.veltevel.data.api

import com.veltevel.data.prefs.TillHardwareType
import com.veltevel.data.sync.PriceLevelRef
import com.veltevel.ui.TillFunctionMap
import com.veltevel.ui.keymap.KeyMapCatalog
import com.veltevel.ui.keymap.KeyMapLayout
import org.json.JSONObject

/**
 * Base URL and API key are held as functions, not values, so whatever they return when invoked is
 * used rather than a value fixed at construction. apiKeyProvider may return null.
 */
class TillConfigApi(
    private val baseUrlProvider: () -> String,
    private val apiKeyProvider: () -> String?
) {

    /** Printer station (id, name, model, printerType, subnet, address, …). */
    data class PrinterStation(
        val id: String,
        val printer_name: String,
        val printer_model: String,
        val printerTypeConfig: String?,
        val useType: String?,
        val printing_enabled: Boolean,
        val printer_subnet: String?,
        val printer_address: String?,
        val castlePayTerminalId: String?,
        val castlePaySocketPort: Int?,
        val castlePaySocketHost: String?,
        val castlePayPackageName: String?,
        val nearPayEnabled: Boolean,
        val nearPayBluetoothAddress: String?
    )

    /**
     * Flags for one printer, identified by printerId; isEnabled and isAutoPrint are separate
     * fields, so neither one sets the other.
     */
    data class PrinterRouting(
        val printerId: String,
        val isEnabled: Boolean,
        val isAutoPrint: Boolean
    )

    /**
     * Used for both receiptHeader and receiptFooter in TillConfig.
     */
    data class ReceiptLineConfig(val key: String, val enabled: Boolean)

    /**
     * Only the first six fields are required; the rest default, so a config with just those six is
     * valid. venuePriceLevelNames defaults from venuePriceLevels when the object is built, e.g.
     * levels named "Happy Hour" and "Standard" give names ["Happy Hour", "Standard"], in the same
     * order. copy() with new venuePriceLevels keeps the old names, because copy passes the current
     * values rather than re-running that default. Supplying names explicitly can leave the two
     * lists with different lengths. hardwareType defaults to TillHardwareType.NONE.apiValue and
     * orientation to "landscape".
     */
    data class TillConfig(
        val splitBillsEnabled: Boolean,
        val chargeToRoomEnabled: Boolean,
        val tillName: String?,
        val isCardTerminal: Boolean,
        val assignedPrinterId: String?,
        val venueId: String?,
        val printerRouting: List<PrinterRouting> = emptyList(),
        val printerStations: List<PrinterStation> = emptyList(),
        val elinaBaseUrl: String? = null,
        val elinaUsername: String? = null,
        val elinaPassword: String? = null,
        val orientation: String = "landscape",
        val receiptHeader: List<ReceiptLineConfig> = emptyList(),
        val receiptFooter: List<ReceiptLineConfig> = emptyList(),
        val locationId: String? = null,
        val kineticIpAddress: String? = null,
        val kineticUsername: String? = null,
        val kineticPassword: String? = null,
        val printersFromConfig: List<JSONObject> = emptyList(),
        val paymentIntegration: String? = null,
        val nearPayEnabled: Boolean = false,
        val castlePayTerminalId: String? = null,
        val castlePayApiKey: String? = null,
        val castlePaySocketPort: Int? = null,
        val castlePaySocketHost: String? = null,
        val tillIpAddress: String? = null,
        val castlePayPackageName: String? = null,
        val weblinkHost: String? = null,
        val weblinkTid: String? = null,
        val weblinkPairingCode: String? = null,
        val tunnelSync: TunnelSyncPatch? = null,
        val localApiKeySync: LocalApiKeySyncPatch? = null,
        val localApiEndpointSync: LocalApiEndpointSyncPatch? = null,
        val sharePrintersSync: SharePrintersSyncPatch? = null,
        val receiveOrderUrl: String? = null,
        val multipleLocationsEnabled: Boolean = false,
        val defaultPriceLevel: String? = null,
        val receiveOrderAppId: String? = null,
        val receiveOrderApiKey: String? = null,
        val collectPhoneNumberEnabled: Boolean = false,
        val collectQrCodeEnabled: Boolean = false,
        val hansRegistrationEnabled: Boolean = false,
        val payByLinkEnabled: Boolean = false,
        val serverUrl: String? = null,
        val relayUrlsSync: RelayUrlsSyncPatch? = null,
        val localApiPort: Int? = null,
        val venuePriceLevelsEnabled: Boolean = false,
        val venuePriceLevels: List<PriceLevelRef> = emptyList(),
        // Names default to those of the given price levels
        val venuePriceLevelNames: List<String> = venuePriceLevels.map { it.name },
        val venueBrandLogoUrl: String? = null,
        val venueBrandColor: String? = null,
        val venueBrandSecondaryColor: String? = null,
        val venueScreenPrimaryColor: String? = null,
        val venueScreenSecondaryColor: String? = null,
        val venueReceiptMessage: String? = null,
        val venuePromoMessage: String? = null,
        val locationName: String? = null,
        val businessName: String? = null,
        val businessId: String? = null,
        val functionMap: TillFunctionMap? = null,
        val keyMapLayout: KeyMapLayout? = null,
        val keyMapCatalog: KeyMapCatalog? = null,
        val venueCurrency: String? = null,
        val locationCurrency: String? = null,
        val isGateway: Boolean = false,
        val flintGatewayEnabled: Boolean = false,
        val flintGatewayHost: String? = null,
        val flintGatewayTillId: String? = null,
        val flintGatewayApiKey: String? = null,
        val venuePromoScreenJson: String? = null,
        val hardwareType: String = TillHardwareType.NONE.apiValue,
        val hardwareModel: String? = null
    )

}
