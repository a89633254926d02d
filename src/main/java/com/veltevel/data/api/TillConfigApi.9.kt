package com.veltevel.data.api

import com.veltevel.data.sync.PriceLevelRef
import com.veltevel.ui.TillFunctionMap
import com.veltevel.ui.keymap.KeyMapCatalog
import com.veltevel.ui.keymap.KeyMapLayout
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Every request made through the default client gets the AppConstants timeouts; passing a client
 * replaces all three timeouts.
 */
class TillConfigApi(
    private val baseUrl: String,
    private val apiKey: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(AppConstants.API_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(AppConstants.API_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(AppConstants.API_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()
) {
    /**
     * printerIp may be null; stationName falls back to an empty string when not given.
     */
    data class PrinterRouting(
        val functionKey: String,
        val printerIp: String?,
        /** Nested Connection Point "stationName" (stations mode), else function key. */
        val stationName: String = ""
    )

    /** NPOS station name (or function key) -> Kinetic Printer Point (virtual printer name). */
    data class PrinterStation(val stationName: String, val printerName: String)

    /** Health-monitor server URLs pushed with config; device polls these directly when set. */
    data class RelayUrlsSyncPatch(
        val applyCount: Boolean,
        val count: Int?,
        val applyUrls: Boolean,
        val urls: List<String>?
    ) {
        /**
         * True when either flag is set, even if count or urls is null; the flags, not the values,
         * decide whether anything is applied.
         */
        fun hasAny(): Boolean = applyCount || applyUrls
    }

    /**
     * Unlike the other patches this has no hasAny; both printer lists are non-null and may be
     * empty, while venueMode may be null.
     */
    data class SharePrintersSyncPatch(
        val applyFields: Boolean,
        val venueMode: String?,
        val venuePrinters: List<org.json.JSONObject>,
        val locationPrinters: List<org.json.JSONObject>
    )

    data class LocalApiKeySyncPatch(
        val applyKey: Boolean,
        val localApiKey: String?
    ) {
        /**
         * Looks only at applyKey, so a patch that applies a null localApiKey still counts.
         */
        fun hasAny(): Boolean = applyKey
    }

    data class LocalApiEndpointSyncPatch(
        val applyPort: Boolean,
        val port: Int?
    ) {
        /**
         * Same rule as the key patch: a set applyPort counts even when port is null.
         */
        fun hasAny(): Boolean = applyPort
    }

    /**
     * Optional settings are nullable, while the Boolean flags always carry a value; each sync
     * patch is null when none is present.
     */
    data class TillConfig(
        val splitBillsEnabled: Boolean,
        val chargeToRoomEnabled: Boolean,
        val tillName: String?,
        val isCardTerminal: Boolean,
        val assignedPrinterId: String?,
        val venueId: String?,
        val printerRouting: List<PrinterRouting>?,
        val printerStations: List<PrinterStation>?,
        val elinaBaseUrl: String?,
        val elinaUsername: String?,
        val elinaPassword: String?,
        val orientation: String?,
        val receiptHeader: List<ReceiptLineConfig>?,
        val receiptFooter: List<ReceiptLineConfig>?,
        val locationId: String?,
        val kineticIpAddress: String?,
        val kineticUsername: String?,
        val kineticPassword: String?,
        val printersFromConfig: List<org.json.JSONObject>?,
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
        val venuePriceLevels: List<PriceLevelRef>?,
        val venuePriceLevelNames: List<String>?,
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
        val venuePromoScreenJson: String?,
        val hardwareType: String?,
        val hardwareModel: String?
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
        // Only the apply flags count here, so a patch with applyEnabled set and enabled false is
        // still a change to apply.
        fun hasAny(): Boolean = applyEnabled || applyWsUrl || applyRegistrationSecret
    }

}
