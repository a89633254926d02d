/*
 * Persists the till's configuration in one private SharedPreferences file and exposes each setting
 * as a typed property whose getter and setter normalize it, usually by trimming, dropping blanks
 * or parsing JSON. applyTillConfigFromFetch writes a fetched config through updateFromApiResponse
 * and the remaining setters. It then derives gateway routing, the sanitized default price level,
 * the sync base URL, the local API port and checkout controller state from the stored values.
 * Readers such as resolveCardPaymentIntegration recompute from storage on each call. Writes use
 * apply(), so later reads see new values at once, and the order of assignments matters wherever
 * one setter reads another's value.
 */
package com.veltevel.data.prefs

import android.app.Application
import android.content.Context
import com.veltevel.data.agent.GatewayHost
import com.veltevel.data.agent.PaymentAgentLog
import com.veltevel.data.api.TillConfigApi
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.nearpay.NearpayCheckoutController
import com.veltevel.data.positive.PositiveCheckoutController
import com.veltevel.data.positiveplus.PositivePlusCheckoutController
import com.veltevel.data.promo.PromoScreenConfig
import com.veltevel.data.renbeza.RenbeZaCheckoutController
import com.veltevel.data.sync.PriceLevelRef
import com.veltevel.data.sync.ProductLocationResolver
import com.veltevel.data.sync.TillIpUpdateReporter
import com.veltevel.data.weblink.WebLinkCheckoutController
import com.veltevel.localapi.TillLocalApiController
import com.veltevel.localapi.TillLocalApiPrefs
import com.veltevel.ui.TillFunctionMap
import com.veltevel.ui.VenueCurrencyFormat
import com.veltevel.ui.keymap.KeyMapCatalog
import com.veltevel.ui.keymap.KeyMapLayout
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

class TillConfigStore(context: Context) {
    /**
     * Kept as the application context so a long-lived store does not hold on to a caller's
     * Activity; it is later handed to CashDrawerPrefs in hasCashDrawerOutput.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Every key in the companion object is read and written in this single private preference
     * file.
     */
    private val prefs = context.getSharedPreferences("haze_till_config", Context.MODE_PRIVATE)
    /**
     * Defaults to true before any till config has been stored, unlike most flags here, which
     * default to false.
     */
    var splitBillsEnabled: Boolean
        get() = prefs.getBoolean(KEY_SPLIT_BILLS, true)
        set(value) { prefs.edit().putBoolean(KEY_SPLIT_BILLS, value).apply() }

    /**
     * Also defaults to true before the first config is applied.
     */
    var chargeToRoomEnabled: Boolean
        get() = prefs.getBoolean(KEY_CHARGE_TO_ROOM, true)
        set(value) { prefs.edit().putBoolean(KEY_CHARGE_TO_ROOM, value).apply() }

    /** When true, cash checkout prompts for the guest phone number. */
    var collectPhoneNumberEnabled: Boolean
        get() = prefs.getBoolean(KEY_COLLECT_PHONE, false)
        set(value) { prefs.edit().putBoolean(KEY_COLLECT_PHONE, value).apply() }

    /** When true, cash checkout prompts for a guest QR code. */
    var collectQrCodeEnabled: Boolean
        get() = prefs.getBoolean(KEY_COLLECT_QR, false)
        set(value) { prefs.edit().putBoolean(KEY_COLLECT_QR, value).apply() }

    /** Whether HaNS registration is enabled for this till. */
    var hansRegistrationEnabled: Boolean
        get() = prefs.getBoolean(KEY_HANS_REGISTRATION, false)
        set(value) { prefs.edit().putBoolean(KEY_HANS_REGISTRATION, value).apply() }

    /** When true, venue allows "Pay By Link". */
    var payByLinkEnabled: Boolean
        get() = prefs.getBoolean(KEY_PAY_BY_LINK_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_PAY_BY_LINK_ENABLED, value).apply() }

    /** From till config `isGateway` — this till is the payment gateway. */
    var isGateway: Boolean
        get() = prefs.getBoolean(KEY_IS_GATEWAY, false)
        set(value) { prefs.edit().putBoolean(KEY_IS_GATEWAY, value).apply() }

    /** From till config `hardwareType` — till hardware preset. */
    var hardwareType: String
        get() = TillHardwareType.fromApi(prefs.getString(KEY_HARDWARE_TYPE, null)).apiValue
        set(value) {
            // The value is normalized through TillHardwareType.fromApi, so this setter always
            // stores the canonical apiValue of some type. Switching to any type other than SUNMI
            // deletes the stored model in the same edit, so a stale model cannot come back if the
            // type later returns to SUNMI.
            val type = TillHardwareType.fromApi(value)
            prefs.edit()
                .putString(KEY_HARDWARE_TYPE, type.apiValue)
                .also { if (type != TillHardwareType.SUNMI) it.remove(KEY_HARDWARE_MODEL) }
                .apply()
        }

    /** From till config `hardwareModel` when [hardwareType] is sunmi; null otherwise. */
    var hardwareModel: String?
        get() = if (resolvedHardwareType() != TillHardwareType.SUNMI) {
            // Non-SUNMI types report no model even if a model key were present, matching
            // resolvedHardwareModel.
            null
        } else {
            TillHardwareModel.fromApi(prefs.getString(KEY_HARDWARE_MODEL, null))?.apiValue
        }
        set(value) {
            // The model is kept only when the type already stored is SUNMI, so callers must set
            // hardwareType first. applyTillConfigFromFetch does this, and reversing the two
            // assignments would drop a model that arrives together with a switch to SUNMI.
            val editor = prefs.edit()
            val type = resolvedHardwareType()
            // When fromApi yields null, or the type is not SUNMI, the key is removed below instead
            // of written.
            val normalized = when (type) {
                TillHardwareType.SUNMI -> TillHardwareModel.fromApi(value)?.apiValue
                else -> null
            }
            if (normalized == null) editor.remove(KEY_HARDWARE_MODEL) else editor.putString(KEY_HARDWARE_MODEL, normalized)
            editor.apply()
        }

    /**
     * Unlike the hardwareType getter, which returns the apiValue string, this returns the enum
     * itself. Both go through fromApi, so a missing stored value resolves the same way in each.
     */
    fun resolvedHardwareType(): TillHardwareType =
        TillHardwareType.fromApi(prefs.getString(KEY_HARDWARE_TYPE, null))

    /**
     * Same rule as the hardwareModel getter but returns the enum; used by hardwareDisplayLabel and
     * shouldUseSunmiInnerPrinter.
     */
    fun resolvedHardwareModel(): TillHardwareModel? =
        if (resolvedHardwareType() == TillHardwareType.SUNMI) {
            TillHardwareModel.fromApi(prefs.getString(KEY_HARDWARE_MODEL, null))
        } else {
            null
        }

    /**
     * This flag and the two below read the preset on every access, so they follow a hardwareType
     * change without any refresh.
     */
    val isSunmiHardware: Boolean
        get() = resolvedHardwareType() == TillHardwareType.SUNMI

    val isEclineHardware: Boolean
        get() = resolvedHardwareType().isEcline

    val hasBuiltInRearScreen: Boolean
        get() = resolvedHardwareType().hasBuiltInRearScreen

    val hasOnboardCashDrawer: Boolean
        get() = resolvedHardwareType().hasOnboardCashDrawer

    /**
     * The when has no else branch, so a new TillHardwareType value will not compile until it gets
     * a label here.
     */
    fun hardwareDisplayLabel(): String = when (resolvedHardwareType()) {
        TillHardwareType.NONE -> "none"
        // The model apiValue is appended with no separator; an absent model leaves just the
        // "sunmi" prefix.
        TillHardwareType.SUNMI -> "sunmi${resolvedHardwareModel()?.apiValue.orEmpty()}"
        TillHardwareType.ECLINE -> "ECline"
        TillHardwareType.ECLINE_REAR_SCREEN -> "ECline Rear Screen"
    }

    /** From till config `flintGatewayEnabled` — route card capture via the Flint gateway till. */
    var flintGatewayEnabled: Boolean
        get() = prefs.getBoolean(KEY_FLINT_GATEWAY_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_FLINT_GATEWAY_ENABLED, value).apply() }

    /** LAN host of the Flint Payment Gateway till. */
    var flintGatewayHost: String?
        get() = GatewayHost.sanitize(prefs.getString(KEY_FLINT_GATEWAY_HOST, null))
        set(value) {
            // Getter and setter both sanitize, so a value that GatewayHost.sanitize rejects is
            // removed on write and never returned on read.
            val normalized = GatewayHost.sanitize(value)
            prefs.edit()
                .also { editor ->
                    if (normalized == null) editor.remove(KEY_FLINT_GATEWAY_HOST)
                    else editor.putString(KEY_FLINT_GATEWAY_HOST, normalized)
                }
                .apply()
        }

    /** Till id on the gateway that owns the payment terminal. */
    var flintGatewayTillId: String?
        get() {
            // A missing key returns null before trimming; blank strings and tokens that
            // GatewayHost.isJsonNullToken flags are then treated as absent too.
            val raw = prefs.getString(KEY_FLINT_GATEWAY_TILL_ID, null) ?: return null
            val trimmed = raw.trim()
            return trimmed.takeIf { it.isNotBlank() && !GatewayHost.isJsonNullToken(it) }
        }
        set(value) {
            val trimmed = value?.trim()
            // Same rule as the getter, so whatever the setter stores is already trimmed, non-blank
            // and not a null token.
            val normalized = if (trimmed.isNullOrBlank() || GatewayHost.isJsonNullToken(trimmed)) {
                null
            } else {
                trimmed
            }
            prefs.edit()
                .also { editor ->
                    if (normalized == null) editor.remove(KEY_FLINT_GATEWAY_TILL_ID)
                    else editor.putString(KEY_FLINT_GATEWAY_TILL_ID, normalized)
                }
                .apply()
        }

    /**
     * Gate for the price-level logic: when false, defaultPriceLevel skips venue sanitizing and
     * persistSanitizedDefaultPriceLevel does nothing.
     */
    var venuePriceLevelsEnabled: Boolean
        get() = prefs.getBoolean(KEY_VENUE_PRICE_LEVELS_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_VENUE_PRICE_LEVELS_ENABLED, value).apply() }

    /** Brand logo URL from till config. */
    var brandLogoUrl: String?
        get() = prefs.getString(KEY_BRAND_LOGO_URL, null)?.takeIf { it.isNotBlank() }
        set(value) {
            // Trimmed non-blank URLs are written; null or blank input removes the key in the same
            // editor.
            prefs.edit().also { editor ->
                value?.trim()?.takeIf { it.isNotBlank() }?.let { editor.putString(KEY_BRAND_LOGO_URL, it) }
                    ?: editor.remove(KEY_BRAND_LOGO_URL)
            }.apply()
        }

    /**
     * This and the similar string setters below pass the trimmed value straight to putString. A
     * null there removes the key, while a blank string is stored and then filtered out by the
     * getter's takeIf.
     */
    var brandColor: String?
        get() = prefs.getString(KEY_BRAND_COLOR, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_BRAND_COLOR, value?.trim()).apply() }

    var brandSecondaryColor: String?
        get() = prefs.getString(KEY_BRAND_SECONDARY_COLOR, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_BRAND_SECONDARY_COLOR, value?.trim()).apply() }

    var screenPrimaryColor: String?
        get() = prefs.getString(KEY_SCREEN_PRIMARY_COLOR, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_SCREEN_PRIMARY_COLOR, value?.trim()).apply() }

    var screenSecondaryColor: String?
        get() = prefs.getString(KEY_SCREEN_SECONDARY_COLOR, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_SCREEN_SECONDARY_COLOR, value?.trim()).apply() }

    var venueReceiptMessage: String?
        get() = prefs.getString(KEY_VENUE_RECEIPT_MESSAGE, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_VENUE_RECEIPT_MESSAGE, value?.trim()).apply() }

    var venuePromoMessage: String?
        get() = prefs.getString(KEY_VENUE_PROMO_MESSAGE, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_VENUE_PROMO_MESSAGE, value?.trim()).apply() }

    /** `promoScreen` JSON from till config; null when not set. */
    var venuePromoScreenJson: String?
        get() = prefs.getString(KEY_VENUE_PROMO_SCREEN, null)?.trim()?.takeIf { it.isNotBlank() && it != "null" }
        set(value) {
            // Besides blanks, the literal text "null" is treated as absent on both write and read,
            // so it never reaches PromoScreenConfig.
            prefs.edit().also { editor ->
                value?.trim()?.takeIf { it.isNotBlank() && it != "null" }?.let {
                    editor.putString(KEY_VENUE_PROMO_SCREEN, it)
                } ?: editor.remove(KEY_VENUE_PROMO_SCREEN)
            }.apply()
        }

    /**
     * Re-parses the stored JSON on every call rather than caching, so it always reflects the
     * latest stored promoScreen.
     */
    fun promoScreen(): PromoScreenConfig? = PromoScreenConfig.fromJson(venuePromoScreenJson)

    /** Location display name from till config. */
    var locationName: String?
        get() = prefs.getString(KEY_LOCATION_NAME, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_LOCATION_NAME, value?.trim()).apply() }

    var businessName: String?
        get() = prefs.getString(KEY_BUSINESS_NAME, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_BUSINESS_NAME, value?.trim()).apply() }

    var businessId: String?
        get() = prefs.getString(KEY_BUSINESS_ID, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_BUSINESS_ID, value?.trim()).apply() }

    /**
     * Both read and write pass through VenueCurrencyFormat.resolveCurrencyCode, so stored and
     * returned values get the same resolution.
     */
    var venueCurrency: String
        get() = VenueCurrencyFormat.resolveCurrencyCode(prefs.getString(KEY_VENUE_CURRENCY, null))
        set(value) { prefs.edit().putString(KEY_VENUE_CURRENCY, VenueCurrencyFormat.resolveCurrencyCode(value)).apply() }

    /** Override currency for Vipps (till-config `locationCurrency`); null when not set. */
    var locationCurrency: String?
        get() = prefs.getString(KEY_LOCATION_CURRENCY, null)?.trim()?.uppercase()?.takeIf { it.isNotBlank() }
        set(value) {
            // Trimmed and upper-cased before storing, so " eur " is saved as "EUR"; the getter
            // repeats the same steps.
            val normalized = value?.trim()?.uppercase()?.takeIf { it.isNotBlank() }
            prefs.edit().also { editor ->
                if (normalized == null) editor.remove(KEY_LOCATION_CURRENCY)
                else editor.putString(KEY_LOCATION_CURRENCY, normalized)
            }.apply()
        }

    /** True when Vipps applies at this location, checking [venueCurrency] and [locationCurrency]. */
    val isVippsPaymentAvailable: Boolean
        get() = venueCurrency.equals("", ignoreCase = true) ||
            locationCurrency.equals("", ignoreCase = true)

    /** Venue price levels from till config. */
    var venuePriceLevels: List<PriceLevelRef>
        get() {
            // The stored form is the JSON array written by the setter below; a missing key returns
            // an empty list without parsing.
            val raw = prefs.getString(KEY_VENUE_PRICE_LEVELS, null) ?: return emptyList()
            return try {
                val arr = JSONArray(raw)
                buildList {
                    for (i in 0 until arr.length()) {
                        // opt returns the raw element, so entries that are not objects, such as
                        // strings or numbers, are skipped.
                        val obj = arr.opt(i)
                        if (obj is JSONObject) {
                            // Each entry must yield an id through levelIdFromJson, pass
                            // isValidPriceLevelId and yield a name. An entry failing any check is
                            // skipped with continue rather than ending the list.
                            val id = com.veltevel.data.sync.ProductLocationResolver.levelIdFromJson(obj)
                                ?: continue
                            if (!com.veltevel.data.sync.ProductLocationResolver.isValidPriceLevelId(id)) continue
                            val name = com.veltevel.data.sync.ProductLocationResolver.venueLevelNameFromJson(obj)
                                ?: continue
                            add(PriceLevelRef(id = id, name = name))
                        }
                    }
                }
            } catch (_: Exception) {
                // Malformed JSON yields an empty list, which defaultPriceLevel and
                // persistSanitizedDefaultPriceLevel treat as no venue levels stored.
                emptyList()
            }
        }
        set(levels) {
            // Writes only id and name per level, in list order, and replaces the whole stored
            // array. An empty list is stored as "[]" rather than removing the key.
            val arr = JSONArray()
            for (level in levels) {
                arr.put(
                    JSONObject().apply {
                        put("id", level.id)
                        put("name", level.name)
                    },
                )
            }
            prefs.edit().putString(KEY_VENUE_PRICE_LEVELS, arr.toString()).apply()
        }

    /**
     * Sanitizes the stored till default against [venuePriceLevels]; removes it when no valid level
     * remains. Does nothing when price levels are disabled or no venue levels are stored.
     */
    fun persistSanitizedDefaultPriceLevel() {
        // These guards mirror the defaultPriceLevel getter: without enabled levels, or with none
        // stored, there is nothing to sanitize against, and the stored value is left untouched.
        if (!venuePriceLevelsEnabled) return
        val levels = venuePriceLevels
        if (levels.isEmpty()) return

        // Reads the raw preference rather than the defaultPriceLevel getter, because the getter
        // already returns a sanitized name, while the comparison below needs what is actually
        // stored.
        val stored = com.veltevel.data.sync.ProductLocationResolver.normalizePriceLevelName(
            prefs.getString(KEY_DEFAULT_PRICE_LEVEL, null),
        )
        val effective = com.veltevel.data.sync.ProductLocationResolver.sanitizeDefaultPriceLevelName(
            stored,
            levels,
        )
        // There are three outcomes. If no valid level remains and something was stored, the key is
        // removed. If the sanitized name differs from the stored one beyond letter case, it is
        // rewritten. If the two match ignoring case, nothing is written, so a stored value that
        // differs from its sanitized form only in case is kept as stored.
        when {
            effective.isNullOrBlank() -> {
                if (!stored.isNullOrBlank()) {
                    prefs.edit().remove(KEY_DEFAULT_PRICE_LEVEL).apply()
                }
            }
            !effective.equals(stored, ignoreCase = true) -> {
                prefs.edit().putString(KEY_DEFAULT_PRICE_LEVEL, effective).apply()
            }
        }
    }

    /** Convenience list of venue-defined price level labels (in venue order). */
    var venuePriceLevelNames: List<String>
        get() = venuePriceLevels.map { it.name }
        // Names carry no ids, so setting them clears the stored levels.
        set(names) {
            venuePriceLevels = emptyList()
        }

    /**
     * Null or whitespace-only ids return null before any parsing. Otherwise the trimmed id is
     * compared ignoring case, and the first match in stored order wins. Each call re-reads and
     * re-parses venuePriceLevels.
     */
    fun findVenuePriceLevelById(id: String?): PriceLevelRef? {
        if (id == null) return null
        val needle = id.trim()
        if (needle.isEmpty()) return null
        return venuePriceLevels.find { it.id.equals(needle, ignoreCase = true) }
    }

    /**
     * The comparison rule lives in priceLevelNamesMatch; as with the id lookup, the first matching
     * level in stored order is returned.
     */
    fun findVenuePriceLevelByName(name: String?): PriceLevelRef? {
        if (name == null) return null
        val needle = name.trim()
        if (needle.isEmpty()) return null
        return venuePriceLevels.find {
            com.veltevel.data.sync.ProductLocationResolver.priceLevelNamesMatch(it.name, needle)
        }
    }

    /** Till name from the till-config response. */
    var tillName: String?
        get() = prefs.getString(KEY_TILL_NAME, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_TILL_NAME, value?.trim()).apply() }

    /** When true and no payment integration is set, card payments resolve to Kinetic. */
    var isCardTerminal: Boolean
        get() = prefs.getBoolean(KEY_IS_CARD_TERMINAL, false)
        set(value) { prefs.edit().putBoolean(KEY_IS_CARD_TERMINAL, value).apply() }

    /** Assigned printer id from till config. */
    var assignedPrinterId: String?
        get() = prefs.getString(KEY_ASSIGNED_PRINTER_ID, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_ASSIGNED_PRINTER_ID, value?.trim()).apply() }

    /** IP or hostname of the assigned printer. */
    var assignedPrinterAddress: String?
        get() = prefs.getString(KEY_ASSIGNED_PRINTER_ADDRESS, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_ASSIGNED_PRINTER_ADDRESS, value?.trim()).apply() }

    /** TCP port for LAN/Wi‑Fi ESC/POS; default 9100. */
    var assignedPrinterPort: Int
        get() = prefs.getInt(KEY_ASSIGNED_PRINTER_PORT, 9100)
        set(value) { prefs.edit().putInt(KEY_ASSIGNED_PRINTER_PORT, value).apply() }

    /** Connection type of the assigned printer, e.g. "usb". */
    var assignedPrinterConnectionType: String?
        get() = prefs.getString(KEY_ASSIGNED_PRINTER_CONNECTION_TYPE, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_ASSIGNED_PRINTER_CONNECTION_TYPE, value?.trim()).apply() }

    /** Till id of the assigned printer. */
    var assignedPrinterTillId: String?
        get() = prefs.getString(KEY_ASSIGNED_PRINTER_TILL_ID, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_ASSIGNED_PRINTER_TILL_ID, value?.trim()).apply() }

    /** Host string for this device's USB ESC/POS printer; "usb" when none is stored. */
    var localUsbPrinterLocator: String
        get() = prefs.getString(KEY_LOCAL_USB_PRINTER_LOCATOR, null)
            ?.takeIf { PrintersCacheStore.isUsbAddress(it) }
            ?.trim()
            ?: "usb"
        set(value) {
            // The stored value is whatever usbHostLocator returns. The getter checks the untrimmed
            // value with isUsbAddress, trims it only after it passes, and otherwise falls back to
            // "usb".
            prefs.edit().putString(
                KEY_LOCAL_USB_PRINTER_LOCATOR,
                PrintersCacheStore.usbHostLocator(value),
            ).apply()
        }

    /**
     * Either the connection type or the address alone is enough to count the assigned printer as
     * USB.
     */
    val isAssignedUsbPrinter: Boolean
        get() = PrintersCacheStore.isUsbConnectionType(assignedPrinterConnectionType) ||
            PrintersCacheStore.isUsbAddress(assignedPrinterAddress)

    /** IP/hostname for receipt printing; USB uses [localUsbPrinterLocator] when no network address. */
    fun resolveReceiptPrinterHost(): String? =
        if (isAssignedUsbPrinter) {
            // For a USB printer, a stored address other than the bare word "usb" is used as is. An
            // absent, blank or "usb" address falls back to localUsbPrinterLocator, which is itself
            // "usb" when nothing valid is stored.
            assignedPrinterAddress?.trim()?.takeIf { it.isNotBlank() && !it.equals("usb", ignoreCase = true) }
                ?: localUsbPrinterLocator
        } else {
            // Non-USB printers use the stored address directly, which is null when none is
            // assigned.
            assignedPrinterAddress
        }

    /** Tenant/venue id from till config. */
    var venueId: String?
        get() = prefs.getString(KEY_VENUE_ID, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_VENUE_ID, value?.trim()).apply() }

    /** Till orientation from till config: "portrait" or "landscape". Default "landscape" when not yet set. */
    var orientation: String
        get() = (prefs.getString(KEY_ORIENTATION, "landscape")?.trim()?.lowercase()?.takeIf { it == "portrait" || it == "landscape" } ?: "landscape")
        set(value) { prefs.edit().putString(KEY_ORIENTATION, value.trim().lowercase()).apply() }

    /**
     * Per-device override of [orientation]. "portrait", "landscape", or null to follow the server-set
     * [orientation]. Use [effectiveOrientation] for the value that actually drives the UI.
     */
    var orientationOverride: String?
        get() = prefs.getString(KEY_ORIENTATION_OVERRIDE, null)?.trim()?.lowercase()?.takeIf { it == "portrait" || it == "landscape" }
        set(value) { prefs.edit().putString(KEY_ORIENTATION_OVERRIDE, value?.trim()?.lowercase()).apply() }

    /** Server [orientation] unless [orientationOverride] is set. */
    val effectiveOrientation: String
        get() = orientationOverride ?: orientation

    /** Location id from till config; null when not provided. */
    var locationId: String?
        get() = prefs.getString(KEY_LOCATION_ID, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_LOCATION_ID, value?.trim()).apply() }

    /** From till config multipleLocationsEnabled. */
    var multipleLocationsEnabled: Boolean
        get() = prefs.getBoolean(KEY_MULTIPLE_LOCATIONS_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_MULTIPLE_LOCATIONS_ENABLED, value).apply() }

    /**
     * Stored till default price level.
     *
     * When price levels are enabled and venue levels are stored, returns the stored default
     * sanitized against [venuePriceLevels]. Otherwise returns the stored value unless it is a
     * catalog default price level name.
     */
    var defaultPriceLevel: String?
        get() {
            // Normalized through normalizePriceLevelName first, so all three return paths start
            // from the same cleaned value.
            val stored = com.veltevel.data.sync.ProductLocationResolver.normalizePriceLevelName(
                prefs.getString(KEY_DEFAULT_PRICE_LEVEL, null),
            )
            // With price levels disabled, or with no venue levels stored, the stored name is
            // returned unless isCatalogDefaultPriceLevelName flags it, in which case the result is
            // null.
            if (!venuePriceLevelsEnabled) {
                return stored?.takeIf { !com.veltevel.data.sync.ProductLocationResolver.isCatalogDefaultPriceLevelName(it) }
            }
            val venueLevels = venuePriceLevels
            if (venueLevels.isEmpty()) {
                return stored?.takeIf { !com.veltevel.data.sync.ProductLocationResolver.isCatalogDefaultPriceLevelName(it) }
            }
            // With venue levels present, the result comes from sanitizeDefaultPriceLevelName
            // against those levels. This getter never writes; persistSanitizedDefaultPriceLevel is
            // what brings the stored key in line.
            return com.veltevel.data.sync.ProductLocationResolver.sanitizeDefaultPriceLevelName(
                stored,
                venueLevels,
            )
        }
        set(value) { prefs.edit().putString(KEY_DEFAULT_PRICE_LEVEL, value?.trim()).apply() }

    /** Payment integration from till config; "castle_pay", "near_pay", "pax_positive", "positive_plus", "weblink", "renbeza_app", or "none". */
    var paymentIntegration: String?
        get() = prefs.getString(KEY_PAYMENT_INTEGRATION, null)?.trim()?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_PAYMENT_INTEGRATION, value?.trim()).apply() }

    /** Till-config Nearpay flag. */
    var nearPayEnabled: Boolean
        get() = prefs.getBoolean(KEY_NEAR_PAY_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_NEAR_PAY_ENABLED, value).apply() }

    /** Castle Pay terminal identifier from till config. */
    var castlePayTerminalId: String?
        get() = prefs.getString(KEY_CASTLE_PAY_TID, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_CASTLE_PAY_TID, value?.trim()).apply() }

    /** Castle Pay API key from till config. */
    var castlePayApiKey: String?
        get() = prefs.getString(KEY_CASTLE_PAY_API_KEY, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_CASTLE_PAY_API_KEY, value?.trim()).apply() }

    /** Optional Castle Pay socket port from till config. */
    var castlePaySocketPort: Int?
        get() = if (prefs.contains(KEY_CASTLE_PAY_PORT)) prefs.getInt(KEY_CASTLE_PAY_PORT, 8080) else null
        set(value) {
            // Null removes the key, so the getter's contains check returns null. The 8080 in the
            // getter is only the fallback getInt would use for a missing key.
            if (value == null) prefs.edit().remove(KEY_CASTLE_PAY_PORT).apply()
            else prefs.edit().putInt(KEY_CASTLE_PAY_PORT, value).apply()
        }

    /** Castle Pay socket host from till config. */
    var castlePaySocketHost: String?
        get() = prefs.getString(KEY_CASTLE_PAY_SOCKET_HOST, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().also { editor -> value?.trim()?.takeIf { it.isNotBlank() }?.let { editor.putString(KEY_CASTLE_PAY_SOCKET_HOST, it) } ?: editor.remove(KEY_CASTLE_PAY_SOCKET_HOST) }.apply() }

    /** Till LAN IP from till config; null when unknown. */
    var tillIpAddress: String?
        get() = prefs.getString(KEY_TILL_IP_ADDRESS, null)?.takeIf { it.isNotBlank() }
        set(value) {
            // Null or blank input removes the key, so, unlike the putString-based setters, a blank
            // address is never stored.
            prefs.edit().also { editor ->
                value?.trim()?.takeIf { it.isNotBlank() }?.let { editor.putString(KEY_TILL_IP_ADDRESS, it) }
                    ?: editor.remove(KEY_TILL_IP_ADDRESS)
            }.apply()
        }

    /** Optional Castle Pay Android application id from till config. */
    var castlePayPackageName: String?
        get() = prefs.getString(KEY_CASTLE_PAY_PACKAGE, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_CASTLE_PAY_PACKAGE, value?.trim()).apply() }

    /** Weblink host when [paymentIntegration] is `weblink`. */
    var weblinkHost: String?
        get() = prefs.getString(KEY_WEBLINK_HOST, null)?.takeIf { it.isNotBlank() }
        set(value) {
            prefs.edit().also { editor ->
                value?.trim()?.takeIf { it.isNotBlank() }?.let { editor.putString(KEY_WEBLINK_HOST, it) }
                    ?: editor.remove(KEY_WEBLINK_HOST)
            }.apply()
        }

    /** Weblink terminal id when [paymentIntegration] is `weblink`. */
    var weblinkTid: String?
        get() = prefs.getString(KEY_WEBLINK_TID, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_WEBLINK_TID, value?.trim()).apply() }

    /** Weblink pairing code from till config. */
    var weblinkPairingCode: String?
        get() = prefs.getString(KEY_WEBLINK_PAIRING_CODE, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_WEBLINK_PAIRING_CODE, value?.trim()).apply() }

    /** HaNS receiveOrder POST URL from till config. */
    var receiveOrderUrl: String?
        get() = prefs.getString(KEY_RECEIVE_ORDER_URL, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_RECEIVE_ORDER_URL, value?.trim()).apply() }

    var receiveOrderAppId: String?
        get() = prefs.getString(KEY_RECEIVE_ORDER_APP_ID, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_RECEIVE_ORDER_APP_ID, value?.trim()).apply() }

    var receiveOrderApiKey: String?
        get() = prefs.getString(KEY_RECEIVE_ORDER_API_KEY, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_RECEIVE_ORDER_API_KEY, value?.trim()).apply() }

    /** Till-config `functionMap` (quick-access functions + labels); null when not provided. */
    var functionMap: TillFunctionMap?
        get() = TillFunctionMap.parseFromStoredJson(prefs.getString(KEY_FUNCTION_MAP, null))
        set(value) {
            // value.toJson() is written as text and re-parsed through
            // TillFunctionMap.parseFromStoredJson on every read; null removes the key.
            val editor = prefs.edit()
            if (value == null) {
                editor.remove(KEY_FUNCTION_MAP)
            } else {
                editor.putString(KEY_FUNCTION_MAP, value.toJson().toString())
            }
            editor.apply()
        }

    /** Till-config `keyMapLayout` (active key set + ordered key maps); null when not provided. */
    var keyMapLayout: KeyMapLayout?
        get() = KeyMapLayout.parseFromStoredJson(prefs.getString(KEY_KEY_MAP_LAYOUT, null))
        set(value) {
            // Same storage pattern as functionMap: each read re-parses the stored JSON through
            // KeyMapLayout.parseFromStoredJson.
            val editor = prefs.edit()
            if (value == null) {
                editor.remove(KEY_KEY_MAP_LAYOUT)
            } else {
                editor.putString(KEY_KEY_MAP_LAYOUT, value.toJson().toString())
            }
            editor.apply()
        }

    /**
     * Venue catalog — all available key sets and key maps ([KeyMapCatalog]).
     * Populated from till-config `keyMapCatalog`.
     */
    var keyMapCatalog: KeyMapCatalog?
        get() = KeyMapCatalog.parseFromStoredJson(prefs.getString(KEY_KEY_MAP_CATALOG, null))
        set(value) {
            val editor = prefs.edit()
            // A catalog with neither sets nor maps is removed rather than stored, so the getter
            // sees a missing key instead of an empty catalog.
            if (value == null || (value.sets.isEmpty() && value.maps.isEmpty())) {
                editor.remove(KEY_KEY_MAP_CATALOG)
            } else {
                editor.putString(KEY_KEY_MAP_CATALOG, value.toJson().toString())
            }
            editor.apply()
        }

    /**
     * Local staff setting — skip till-config default key sets and open the product browser.
     * Does not clear [keyMapLayout]/[keyMapCatalog].
     */
    var forceProductBrowserOverKeyMaps: Boolean
        get() = prefs.getBoolean(KEY_FORCE_PRODUCT_BROWSER, false)
        set(value) { prefs.edit().putBoolean(KEY_FORCE_PRODUCT_BROWSER, value).apply() }

    /** Key layout used for fast-product navigation; null when staff forces product browser. */
    fun effectiveKeyMapLayout(): KeyMapLayout? =
        if (forceProductBrowserOverKeyMaps) null else keyMapLayout

    /**
     * Human-readable active key set for Local Settings.
     * [forceProductBrowserOverKeyMaps] overrides key-map mode; otherwise shows the till default key set.
     */
    fun keySetDisplayLabel(): String {
        // Reads keyMapLayout once so the branches below see one consistent parsed value.
        val layout = keyMapLayout
        return when {
            // The force flag is checked before the layout, so an existing layout is only shown as
            // being overridden. Without the flag, a layout reports its key set name and page
            // count; a set with three ordered maps shows "<name> (3 pages)".
            forceProductBrowserOverKeyMaps && layout != null ->
                "Product browser (overriding ${layout.keySet.name})"
            forceProductBrowserOverKeyMaps -> "Product browser (default)"
            layout != null -> "${layout.keySet.name} (${layout.orderedKeyMaps().size} pages)"
            else -> "(none — product browser)"
        }
    }

    /** Whether key-map browsing is enabled. Default true. */
    var keyMapBrowsingEnabled: Boolean
        get() = prefs.getBoolean(KEY_KEY_MAP_BROWSING_ENABLED, true)
        set(value) { prefs.edit().putBoolean(KEY_KEY_MAP_BROWSING_ENABLED, value).apply() }

    /**
     * Card checkout provider from till config [paymentIntegration] and related flags.
     */
    fun resolveCardPaymentIntegration(): CardPaymentIntegration {
        // Trims and lowercases before the alias lookup, so "Positive Plus" becomes "positive
        // plus", normalizes to "positive_plus" and resolves to PAX_POSITIVE_PLUS.
        val raw = paymentIntegration?.trim()?.lowercase().orEmpty()
        val normalized = normalizePaymentIntegrationRaw(raw)
        return when {
            normalized == "castle_pay" -> CardPaymentIntegration.CASTLE_PAY
            normalized == "near_pay" -> CardPaymentIntegration.NEAR_PAY
            normalized == "pax_positive" -> CardPaymentIntegration.PAX_POSITIVE
            normalized == "positive_plus" -> CardPaymentIntegration.PAX_POSITIVE_PLUS
            // "web_link" is matched here rather than in the alias table, and "positive_weblink"
            // has already been rewritten to "weblink" by normalizePaymentIntegrationRaw before
            // this check.
            normalized == "weblink" ||
                normalized == "web_link" ||
                normalized == "positive_weblink" -> CardPaymentIntegration.WEB_LINK
            normalized == "renbeza_app" -> CardPaymentIntegration.RENBEZA_APP
            normalized == "kinetic" -> CardPaymentIntegration.KINETIC
            normalized == "none" -> CardPaymentIntegration.MANUAL
            // Only an empty integration falls back to KINETIC, and only on a card terminal. Any
            // unrecognized non-empty value resolves to MANUAL, the same as "none".
            normalized.isEmpty() && isCardTerminal -> CardPaymentIntegration.KINETIC
            else -> CardPaymentIntegration.MANUAL
        }
    }

    /**
     * Alias table mapping alternative spellings onto the names the when above recognizes. Inputs
     * are already lowercased, and anything not listed passes through unchanged.
     */
    private fun normalizePaymentIntegrationRaw(raw: String): String =
        when (raw) {
            "soft_pay", "soft_pay_app", "renbeza app", "renbeza-app" -> "renbeza_app"
            "renbeza" -> "renbeza_app"
            "positive-plus", "positive plus", "pax_positive_plus", "pax-positive-plus", "posplus" -> "positive_plus"
            "pax positive", "pax-positive", "paxpositive", "positive" -> "pax_positive"
            "positive_weblink", "positive-weblink", "positive weblink", "web-link" -> "weblink"
            else -> raw
        }

    /**
     * Each of these flags reruns resolveCardPaymentIntegration and compares against a different
     * enum value, so at most one of them is true for a given stored state.
     */
    val isCastlePay: Boolean get() = resolveCardPaymentIntegration() == CardPaymentIntegration.CASTLE_PAY
    val isNearPay: Boolean get() = resolveCardPaymentIntegration() == CardPaymentIntegration.NEAR_PAY
    val isPaxPositive: Boolean get() = resolveCardPaymentIntegration() == CardPaymentIntegration.PAX_POSITIVE
    val isPositivePlus: Boolean get() = resolveCardPaymentIntegration() == CardPaymentIntegration.PAX_POSITIVE_PLUS
    val isWebLink: Boolean get() = resolveCardPaymentIntegration() == CardPaymentIntegration.WEB_LINK
    val isRenbeZaApp: Boolean get() = resolveCardPaymentIntegration() == CardPaymentIntegration.RENBEZA_APP
    val isKinetic: Boolean get() = resolveCardPaymentIntegration() == CardPaymentIntegration.KINETIC

    /** Log component for the active card payment provider. */
    fun paymentTraceLogComponent(): ComponentLogger.Component =
        when (resolveCardPaymentIntegration()) {
            // The when is exhaustive over CardPaymentIntegration with no else, so a new
            // integration needs a log component here before the code compiles.
            CardPaymentIntegration.KINETIC -> ComponentLogger.Component.KineticTrace
            CardPaymentIntegration.CASTLE_PAY -> ComponentLogger.Component.CastlePay
            CardPaymentIntegration.PAX_POSITIVE -> ComponentLogger.Component.PaxPositive
            CardPaymentIntegration.PAX_POSITIVE_PLUS -> ComponentLogger.Component.PositivePlus
            CardPaymentIntegration.WEB_LINK -> ComponentLogger.Component.WebLink
            CardPaymentIntegration.RENBEZA_APP -> ComponentLogger.Component.RenbeZa
            CardPaymentIntegration.NEAR_PAY -> ComponentLogger.Component.NearPay
            CardPaymentIntegration.MANUAL -> ComponentLogger.Component.Payments
        }

    /** Clear the stored payment integration and stop all checkout controllers. */
    fun clearPaymentIntegration() {
        // The integration key is removed and nearPayEnabled forced off in one edit before the
        // controllers stop. Afterwards the store resolves to KINETIC or MANUAL, depending on
        // isCardTerminal.
        prefs.edit()
            .remove(KEY_PAYMENT_INTEGRATION)
            .putBoolean(KEY_NEAR_PAY_ENABLED, false)
            .apply()
        // Every controller is stopped, whichever integration was active.
        NearpayCheckoutController.stop()
        PositiveCheckoutController.stop()
        PositivePlusCheckoutController.stop()
        WebLinkCheckoutController.stop()
        RenbeZaCheckoutController.stop()
    }

    /**
     * Runs after paymentIntegration and nearPayEnabled are written in updateFromApiResponse, so
     * nearPayEnabled=true from config survives only when the trimmed, lowercased integration is
     * exactly "near_pay".
     */
    private fun normalizePaymentIntegrationFlags() {
        val raw = paymentIntegration?.trim()?.lowercase().orEmpty()
        if (raw != "near_pay") {
            nearPayEnabled = false
        }
    }

    /** Receipt header from till-config [receiptHeader]; list of lines for ESC/POS print. */
    var receiptHeader: List<TillConfigApi.ReceiptLineConfig>
        get() = parseReceiptLines(KEY_RECEIPT_HEADER)
        /**
         * Private, so only updateFromApiResponse replaces the header. Each line keeps text, bold
         * and alignment, and the whole array is rewritten.
         */
        private set(value) {
            val arr = JSONArray()
            for (line in value) {
                arr.put(JSONObject().apply {
                    put("text", line.text)
                    put("bold", line.bold)
                    put("alignment", line.alignment)
                })
            }
            prefs.edit().putString(KEY_RECEIPT_HEADER, arr.toString()).apply()
        }

    /** Receipt footer from till-config [receiptFooter]; list of lines for ESC/POS print. */
    var receiptFooter: List<TillConfigApi.ReceiptLineConfig>
        get() = parseReceiptLines(KEY_RECEIPT_FOOTER)
        /**
         * Same shape as receiptHeader, stored under its own key.
         */
        private set(value) {
            val arr = JSONArray()
            for (line in value) {
                arr.put(JSONObject().apply {
                    put("text", line.text)
                    put("bold", line.bold)
                    put("alignment", line.alignment)
                })
            }
            prefs.edit().putString(KEY_RECEIPT_FOOTER, arr.toString()).apply()
        }

    /**
     * Shared by receiptHeader and receiptFooter; a missing key or malformed JSON yields an empty
     * list.
     */
    private fun parseReceiptLines(key: String): List<TillConfigApi.ReceiptLineConfig> {
        val raw = prefs.getString(key, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                // Lines with missing or blank text are dropped, so blank lines written by the
                // setters do not survive a read.
                val text = obj.optString("text", "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // bold defaults to false. alignment must be exactly "center", "left" or "right",
                // so any other value, such as "Left" or "justify", becomes "center".
                TillConfigApi.ReceiptLineConfig(
                    text = text,
                    bold = obj.optBoolean("bold", false),
                    alignment = obj.optString("alignment", "center").takeIf { it in listOf("center", "left", "right") } ?: "center"
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Printer routing from till-config [printerRouting]: list of (printerStationId, printerId). */
    val printerRouting: List<Pair<String, String>>
        get() {
            // Reads the array written by setPrinterRouting in order; entries lacking either id are
            // dropped.
            val raw = prefs.getString(KEY_PRINTER_ROUTING, null) ?: return emptyList()
            return try {
                val arr = JSONArray(raw)
                (0 until arr.length()).mapNotNull { i ->
                    val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                    val stationId = obj.optString("printer_station_id", "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    val printerId = obj.optString("printer_id", "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    stationId to printerId
                }
            } catch (_: Exception) {
                emptyList()
            }
        }

    /** Resolved printer id for a station; null if not in routing. */
    fun getPrinterIdForStation(printerStationId: String): String? {
        // Scans the raw JSON rather than printerRouting. The first entry whose station id equals
        // the argument exactly, case-sensitive, decides the result, and a blank printer id there
        // returns null without checking later entries.
        val raw = prefs.getString(KEY_PRINTER_ROUTING, null) ?: return null
        return try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                if (obj.optString("printer_station_id", "") == printerStationId) {
                    return obj.optString("printer_id", "").takeIf { it.isNotBlank() }
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Replaces the whole routing array on each call; an empty list stores "[]", which
     * printerRouting reads as no routes.
     */
    fun setPrinterRouting(routing: List<TillConfigApi.PrinterRouting>) {
        val arr = JSONArray()
        for (r in routing) {
            arr.put(JSONObject().apply {
                put("printer_station_id", r.printerStationId)
                put("printer_id", r.printerId)
            })
        }
        prefs.edit().putString(KEY_PRINTER_ROUTING, arr.toString()).apply()
    }

    /** Printer stations from till-config [printerStations]; id -> name. */
    val printerStationNames: Map<String, String>
        get() {
            // Entries without an id are dropped, and a missing name falls back to the id.
            // Duplicate ids keep the last entry, because toMap overwrites earlier pairs.
            val raw = prefs.getString(KEY_PRINTER_STATIONS, null) ?: return emptyMap()
            return try {
                val arr = JSONArray(raw)
                (0 until arr.length()).mapNotNull { i ->
                    val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                    val id = obj.optString("id", "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    id to obj.optString("name", id)
                }.toMap()
            } catch (_: Exception) {
                emptyMap()
            }
        }

    fun setPrinterStations(stations: List<TillConfigApi.PrinterStation>) {
        val arr = JSONArray()
        for (s in stations) {
            arr.put(JSONObject().apply {
                put("id", s.id)
                put("name", s.name)
                // station_type is written only when present; printerStationNames does not read it.
                s.stationType?.let { put("station_type", it) }
            })
        }
        prefs.edit().putString(KEY_PRINTER_STATIONS, arr.toString()).apply()
    }

    /** True when this till is a card terminal with an assigned printer address. */
    fun shouldUseAssignedPrinter(): Boolean =
        isCardTerminal && !assignedPrinterAddress.isNullOrBlank()

    /** True for Sunmi hardware presets from till-config. */
    fun shouldUseSunmiInnerPrinter(): Boolean {
        // Non-SUNMI presets never use the inner printer.
        if (resolvedHardwareType() != TillHardwareType.SUNMI) return false
        // The when lists null, T1, T2S and T2S_LITE with no else, which compiles only if those
        // cover every TillHardwareModel value. So every SUNMI till returns true, whatever model is
        // stored.
        return when (resolvedHardwareModel()) {
            null,
            TillHardwareModel.T1,
            TillHardwareModel.T2S,
            TillHardwareModel.T2S_LITE,
            -> true
        }
    }

    /** True when receipts/cash drawer can reach an ESC/POS device (inner, USB, or LAN). */
    fun hasEscPosReceiptOutput(): Boolean =
        shouldUseSunmiInnerPrinter() || isAssignedUsbPrinter || !assignedPrinterAddress.isNullOrBlank()

    /** True when a cash drawer can be opened from this till. */
    fun hasCashDrawerOutput(): Boolean =
        CashDrawerPrefs(appContext).canOpenDrawer(this)

    /** Same as [hasEscPosReceiptOutput]. */
    fun hasAssignedEscPosReceiptPrinter(): Boolean =
        hasEscPosReceiptOutput()

    /**
     * Parameters fall into three groups. Non-null parameters and plain nullable ones are always
     * written, so a null clears the stored value. Nullable Booleans are applied only when non-null
     * and otherwise leave the stored flag. defaultPriceLevel and the receiveOrder values keep the
     * stored value on null, remove it on blank and store the trimmed text otherwise.
     */
    fun updateFromApiResponse(
        splitBills: Boolean,
        chargeToRoom: Boolean,
        name: String?,
        isCardTerminal: Boolean = false,
        assignedPrinterId: String? = null,
        venueId: String? = null,
        printerRouting: List<com.veltevel.data.api.TillConfigApi.PrinterRouting> = emptyList(),
        printerStations: List<com.veltevel.data.api.TillConfigApi.PrinterStation> = emptyList(),
        orientation: String = "landscape",
        receiptHeader: List<TillConfigApi.ReceiptLineConfig> = emptyList(),
        receiptFooter: List<TillConfigApi.ReceiptLineConfig> = emptyList(),
        locationId: String? = null,
        multipleLocationsEnabled: Boolean = false,
        defaultPriceLevel: String? = null,
        paymentIntegration: String? = null,
        nearPayEnabled: Boolean? = null,
        castlePayTerminalId: String? = null,
        castlePayApiKey: String? = null,
        castlePaySocketPort: Int? = null,
        castlePaySocketHost: String? = null,
        tillIpAddress: String? = null,
        castlePayPackageName: String? = null,
        weblinkHost: String? = null,
        weblinkTid: String? = null,
        weblinkPairingCode: String? = null,
        receiveOrderUrl: String? = null,
        receiveOrderAppId: String? = null,
        receiveOrderApiKey: String? = null,
        collectPhoneNumber: Boolean? = null,
        collectQrCode: Boolean? = null,
    ) {
        splitBillsEnabled = splitBills
        chargeToRoomEnabled = chargeToRoom
        collectPhoneNumber?.let { collectPhoneNumberEnabled = it }
        collectQrCode?.let { collectQrCodeEnabled = it }
        tillName = name
        this.isCardTerminal = isCardTerminal
        this.assignedPrinterId = assignedPrinterId
        this.venueId = venueId
        this.orientation = orientation
        this.locationId = locationId
        this.multipleLocationsEnabled = multipleLocationsEnabled
        if (defaultPriceLevel != null) {
            if (defaultPriceLevel.isBlank()) {
                prefs.edit().remove(KEY_DEFAULT_PRICE_LEVEL).apply()
            } else {
                this.defaultPriceLevel = defaultPriceLevel.trim()
            }
        }
        // The raw string and nearPayEnabled are both stored before
        // normalizePaymentIntegrationFlags reads them. Applying nearPayEnabled after that call
        // would undo the normalization.
        this.paymentIntegration = paymentIntegration
        nearPayEnabled?.let { this.nearPayEnabled = it }
        normalizePaymentIntegrationFlags()
        this.castlePayTerminalId = castlePayTerminalId
        this.castlePayApiKey = castlePayApiKey
        this.castlePaySocketPort = castlePaySocketPort
        this.castlePaySocketHost = castlePaySocketHost
        this.tillIpAddress = tillIpAddress
        this.castlePayPackageName = castlePayPackageName
        this.weblinkHost = weblinkHost
        this.weblinkTid = weblinkTid
        this.weblinkPairingCode = weblinkPairingCode
        if (receiveOrderUrl != null) {
            if (receiveOrderUrl.isBlank()) {
                prefs.edit().remove(KEY_RECEIVE_ORDER_URL).apply()
            } else {
                this.receiveOrderUrl = receiveOrderUrl.trim()
            }
        }
        if (receiveOrderAppId != null) {
            if (receiveOrderAppId.isBlank()) {
                prefs.edit().remove(KEY_RECEIVE_ORDER_APP_ID).apply()
            } else {
                this.receiveOrderAppId = receiveOrderAppId.trim()
            }
        }
        if (receiveOrderApiKey != null) {
            if (receiveOrderApiKey.isBlank()) {
                prefs.edit().remove(KEY_RECEIVE_ORDER_API_KEY).apply()
            } else {
                this.receiveOrderApiKey = receiveOrderApiKey.trim()
            }
        }
        // Routing, stations and receipt lines are always replaced, so leaving them at their
        // empty-list defaults clears what was stored; receipt lines go through the private
        // setters.
        setPrinterRouting(printerRouting)
        setPrinterStations(printerStations)
        this.receiptHeader = receiptHeader
        this.receiptFooter = receiptFooter
    }

    /**
     * Apply everything the till-config API returns in one place.
     */
    fun applyTillConfigFromFetch(context: Context, config: TillConfigApi.TillConfig) {
        // defaultPriceLevel is passed as config.defaultPriceLevel ?: "", turning a missing value
        // into a blank one, so updateFromApiResponse removes the stored key instead of keeping it.
        updateFromApiResponse(
            splitBills = config.splitBillsEnabled,
            chargeToRoom = config.chargeToRoomEnabled,
            name = config.tillName,
            isCardTerminal = config.isCardTerminal,
            assignedPrinterId = config.assignedPrinterId,
            venueId = config.venueId,
            printerRouting = config.printerRouting,
            printerStations = config.printerStations,
            orientation = config.orientation,
            receiptHeader = config.receiptHeader,
            receiptFooter = config.receiptFooter,
            locationId = config.locationId,
            multipleLocationsEnabled = config.multipleLocationsEnabled,
            defaultPriceLevel = config.defaultPriceLevel ?: "",
            paymentIntegration = config.paymentIntegration,
            nearPayEnabled = config.nearPayEnabled,
            castlePayTerminalId = config.castlePayTerminalId,
            castlePayApiKey = config.castlePayApiKey,
            castlePaySocketPort = config.castlePaySocketPort,
            castlePaySocketHost = config.castlePaySocketHost,
            tillIpAddress = config.tillIpAddress,
            castlePayPackageName = config.castlePayPackageName,
            weblinkHost = config.weblinkHost,
            weblinkTid = config.weblinkTid,
            weblinkPairingCode = config.weblinkPairingCode,
            receiveOrderUrl = config.receiveOrderUrl,
            receiveOrderAppId = config.receiveOrderAppId,
            receiveOrderApiKey = config.receiveOrderApiKey,
            collectPhoneNumber = config.collectPhoneNumberEnabled,
            collectQrCode = config.collectQrCodeEnabled,
        )
        // These are set after updateFromApiResponse, and later steps depend on them: hardwareModel
        // reads the new hardwareType, and applyFlintGatewayRouting reads isGateway and the flint
        // gateway values.
        hansRegistrationEnabled = config.hansRegistrationEnabled
        payByLinkEnabled = config.payByLinkEnabled
        isGateway = config.isGateway
        flintGatewayEnabled = config.flintGatewayEnabled
        flintGatewayHost = config.flintGatewayHost
        flintGatewayTillId = config.flintGatewayTillId
        hardwareType = config.hardwareType
        hardwareModel = config.hardwareModel
        // Must follow the isGateway and flint gateway assignments above, since routing is computed
        // from the stored values rather than from config directly.
        applyFlintGatewayRouting(context, config.flintGatewayApiKey)
        // The levels and their enabled flag are written before persistSanitizedDefaultPriceLevel,
        // which checks the default stored earlier in updateFromApiResponse against this new list.
        venuePriceLevelsEnabled = config.venuePriceLevelsEnabled
        venuePriceLevels = config.venuePriceLevels
        persistSanitizedDefaultPriceLevel()
        brandLogoUrl = config.venueBrandLogoUrl
        brandColor = config.venueBrandColor
        brandSecondaryColor = config.venueBrandSecondaryColor
        screenPrimaryColor = config.venueScreenPrimaryColor
        screenSecondaryColor = config.venueScreenSecondaryColor
        venueReceiptMessage = config.venueReceiptMessage
        venuePromoMessage = config.venuePromoMessage
        venuePromoScreenJson = config.venuePromoScreenJson
        locationName = config.locationName
        businessName = config.businessName
        businessId = config.businessId
        venueCurrency = config.venueCurrency ?: ""
        locationCurrency = config.locationCurrency
        functionMap = config.functionMap
        keyMapLayout = config.keyMapLayout
        keyMapCatalog = config.keyMapCatalog
        // A config without a key layout resets the local force-product-browser setting, so the
        // staff override does not linger with no layout to override.
        if (config.keyMapLayout == null) {
            forceProductBrowserOverKeyMaps = false
        }
        // The sync base URL is replaced only by a non-blank serverUrl; otherwise the existing one
        // stays.
        config.serverUrl?.trim()?.takeIf { it.isNotBlank() }?.let { SyncTokenStore(context).baseUrl = it }
        // Only a non-null port is written; otherwise the local API keeps its current port.
        config.localApiPort?.let { TillLocalApiPrefs(context).setPort(it) }
        // Controllers are synced after every payment field has been stored, so each reads the
        // finished configuration from this store.
        NearpayCheckoutController.syncWithTillConfig(this)
        PositiveCheckoutController.syncWithTillConfig(this)
        PositivePlusCheckoutController.syncWithTillConfig(this, context)
        WebLinkCheckoutController.syncWithTillConfig(this)
        // Runs last, after tillIpAddress has been written.
        TillIpUpdateReporter.reportIfChanged(context, reason = "till_config")
    }

    /**
     * Inside this method, the local prefs is a TillLocalApiPrefs that shadows the class's
     * SharedPreferences, so every prefs reference below goes to the local API settings.
     */
    private fun applyFlintGatewayRouting(context: Context, gatewayApiKey: String?) {
        val prefs = TillLocalApiPrefs(context)
        // Captured before agentMode is overwritten, so the local API server restarts only when the
        // gateway role actually changes.
        val previousAgentMode = prefs.agentMode
        prefs.agentMode = isGateway
        if (isGateway) {
            // Gateway till drives the terminal directly — never forward to another till.
            prefs.cardCaptureViaAgent = false
        } else if (flintGatewayEnabled) {
            // With a sanitized host, card capture is forwarded to that host. Without one,
            // forwarding still turns on when a gateway till id is set, and an unusable stored
            // agent host is cleared.
            val host = GatewayHost.sanitize(flintGatewayHost)
            val gatewayTillId = flintGatewayTillId.orEmpty()
            prefs.setGatewayTillId(gatewayTillId)
            if (host != null) {
                prefs.cardCaptureViaAgent = true
                prefs.agentHost = host
                // Only a trimmed, non-blank key that is not a null token replaces the stored agent
                // key; otherwise the previous key is kept.
                gatewayApiKey?.trim()?.takeIf { it.isNotBlank() && !GatewayHost.isJsonNullToken(it) }?.let {
                    prefs.agentApiKey = it
                }
            } else {
                prefs.cardCaptureViaAgent = gatewayTillId.isNotBlank()
                if (!GatewayHost.isUsable(prefs.agentHost)) {
                    prefs.agentHost = ""
                }
            }
        } else {
            prefs.cardCaptureViaAgent = false
        }
        // The cast relies on applicationContext being the Application instance.
        if (prefs.agentMode != previousAgentMode) {
            TillLocalApiController.restart(context.applicationContext as Application)
        }
        // Logs the inputs and the resulting agent settings; for the API key, only whether one is
        // set is recorded.
        PaymentAgentLog.config(
            context,
            "Flint gateway routing: isGateway=$isGateway enabled=$flintGatewayEnabled " +
                "host=${flintGatewayHost ?: "(none)"} gatewayTillId=${flintGatewayTillId ?: "(none)"} " +
                "agentMode=${prefs.agentMode} cardViaAgent=${prefs.cardCaptureViaAgent} url=${if (prefs.isRemoteAgentConfigured) prefs.agentBaseUrl() else "(no host)"} " +
                "gatewayKeySet=${prefs.agentApiKey.isNotBlank()}",
        )
    }

    /** Persist the assigned printer connection. */
    fun setAssignedPrinterConnection(
        address: String?,
        port: Int = 9100,
        connectionType: String? = null,
        printerTillId: String? = null,
    ) {
        // Each assignment goes through its property setter, so a null address, connection type or
        // till id removes that key, while the port is always written.
        assignedPrinterAddress = address
        assignedPrinterPort = port
        assignedPrinterConnectionType = connectionType
        assignedPrinterTillId = printerTillId
    }

    /** Card integration configured for this till. */
    enum class CardPaymentIntegration {
        CASTLE_PAY,
        NEAR_PAY,
        PAX_POSITIVE,
        PAX_POSITIVE_PLUS,
        WEB_LINK,
        RENBEZA_APP,
        KINETIC,
        MANUAL;

        /**
         * Canonical strings for each value. fromWire accepts every one of them, so wire and
         * fromWire round-trip.
         */
        val wire: String
            get() = when (this) {
                CASTLE_PAY -> "castle_pay"
                NEAR_PAY -> "near_pay"
                PAX_POSITIVE -> "pax_positive"
                PAX_POSITIVE_PLUS -> "positive_plus"
                WEB_LINK -> "weblink"
                RENBEZA_APP -> "renbeza_app"
                KINETIC -> "kinetic"
                MANUAL -> "none"
            }

        companion object {
            /**
             * Narrower than resolveCardPaymentIntegration: blank or unknown input returns null
             * instead of MANUAL, and only "web_link", "renbeza" and "manual" are accepted as extra
             * spellings. isCardTerminal plays no part.
             */
            fun fromWire(raw: String?): CardPaymentIntegration? {
                val value = raw?.trim()?.lowercase().orEmpty()
                if (value.isBlank()) return null
                return when (value) {
                    "castle_pay" -> CASTLE_PAY
                    "near_pay" -> NEAR_PAY
                    "pax_positive" -> PAX_POSITIVE
                    "positive_plus" -> PAX_POSITIVE_PLUS
                    "weblink", "web_link" -> WEB_LINK
                    "renbeza_app", "renbeza" -> RENBEZA_APP
                    "kinetic" -> KINETIC
                    "none", "manual" -> MANUAL
                    else -> null
                }
            }
        }
    }

    /**
     * Resolve [receiveOrderUrl] into a full POST URL. Backend may store a full https URL,
     * an absolute path (`/api/apps/.../functions/receiveOrder`), or omit it (build from sync host + app id).
     */
    fun resolveReceiveOrderPostUrl(syncBaseUrl: String, defaultAppId: String): String {
        // A configured absolute http or https URL is returned unchanged. A configured path
        // starting with "/" is appended to the scheme and authority of syncBaseUrl, dropping any
        // path on that base. Anything else, including a configured value without a leading slash,
        // builds the default receiveOrder path.
        val configured = receiveOrderUrl?.trim()
        if (!configured.isNullOrBlank()) {
            when {
                configured.startsWith("http://", ignoreCase = true) ||
                    configured.startsWith("https://", ignoreCase = true) -> return configured
                configured.startsWith("/") -> {
                    val origin = originFromSyncBaseUrl(syncBaseUrl).trimEnd('/')
                    return "$origin$configured"
                }
            }
        }
        // A blank stored app id falls back to defaultAppId.
        val appId = receiveOrderAppId?.trim().takeIf { !it.isNullOrBlank() } ?: defaultAppId
        return "${originFromSyncBaseUrl(syncBaseUrl)}/api/apps/$appId/functions/receiveOrder"
    }

    /**
     * Keeps only scheme and authority, so a base ending in "/sync/" loses that path. If URI
     * parsing throws, the base URL with trailing slashes removed is used instead.
     */
    private fun originFromSyncBaseUrl(syncBaseUrl: String): String =
        try {
            val uri = URI(syncBaseUrl.trimEnd('/'))
            "${uri.scheme}://${uri.authority}"
        } catch (_: Exception) {
            syncBaseUrl.trimEnd('/')
        }

    /**
     * These strings are the keys inside the preference file; changing one leaves values saved
     * under the old key unreadable by this class.
     */
    companion object {
        const val KEY_RECEIVE_ORDER_URL = "receive_order_url"
        const val KEY_RECEIVE_ORDER_APP_ID = "receive_order_app_id"
        const val KEY_RECEIVE_ORDER_API_KEY = "receive_order_api_key"

        const val KEY_SPLIT_BILLS = "split_bills_enabled"
        const val KEY_CHARGE_TO_ROOM = "charge_to_room_enabled"
        const val KEY_COLLECT_PHONE = "collect_phone_number_enabled"
        const val KEY_COLLECT_QR = "collect_qr_code_enabled"
        const val KEY_HANS_REGISTRATION = "hans_registration_enabled"
        const val KEY_PAY_BY_LINK_ENABLED = "pay_by_link_enabled"
        const val KEY_IS_GATEWAY = "is_gateway"
        const val KEY_HARDWARE_TYPE = "hardware_type"
        const val KEY_HARDWARE_MODEL = "hardware_model"
        const val KEY_FLINT_GATEWAY_ENABLED = "flint_gateway_enabled"
        const val KEY_FLINT_GATEWAY_HOST = "flint_gateway_host"
        const val KEY_FLINT_GATEWAY_TILL_ID = "flint_gateway_till_id"
        const val KEY_VENUE_PRICE_LEVELS_ENABLED = "venue_price_levels_enabled"
        const val KEY_BRAND_LOGO_URL = "brand_logo_url"
        const val KEY_BRAND_COLOR = "brand_color"
        const val KEY_BRAND_SECONDARY_COLOR = "brand_secondary_color"
        const val KEY_SCREEN_PRIMARY_COLOR = "screen_primary_color"
        const val KEY_SCREEN_SECONDARY_COLOR = "screen_secondary_color"
        const val KEY_VENUE_RECEIPT_MESSAGE = "venue_receipt_message"
        const val KEY_VENUE_PROMO_MESSAGE = "venue_promo_message"
        const val KEY_VENUE_PROMO_SCREEN = "venue_promo_screen"
        const val KEY_LOCATION_NAME = "location_name"
        const val KEY_VENUE_CURRENCY = "venue_currency"
        const val KEY_LOCATION_CURRENCY = "location_currency"
        const val KEY_VENUE_PRICE_LEVELS = "venue_price_levels"
        const val KEY_TILL_NAME = "till_name"
        const val KEY_IS_CARD_TERMINAL = "is_card_terminal"
        const val KEY_ASSIGNED_PRINTER_ID = "assigned_printer_id"
        const val KEY_ASSIGNED_PRINTER_ADDRESS = "assigned_printer_address"
        const val KEY_ASSIGNED_PRINTER_PORT = "assigned_printer_port"
        const val KEY_ASSIGNED_PRINTER_CONNECTION_TYPE = "assigned_printer_connection_type"
        const val KEY_ASSIGNED_PRINTER_TILL_ID = "assigned_printer_till_id"
        const val KEY_LOCAL_USB_PRINTER_LOCATOR = "local_usb_printer_locator"
        const val KEY_BUSINESS_NAME = "business_name"
        const val KEY_BUSINESS_ID = "business_id"
        const val KEY_VENUE_ID = "venue_id"
        const val KEY_ORIENTATION = "orientation"
        const val KEY_ORIENTATION_OVERRIDE = "orientation_override"
        const val KEY_LOCATION_ID = "location_id"
        const val KEY_MULTIPLE_LOCATIONS_ENABLED = "multiple_locations_enabled"
        const val KEY_DEFAULT_PRICE_LEVEL = "default_price_level"
        const val KEY_PAYMENT_INTEGRATION = "payment_integration"
        const val KEY_NEAR_PAY_ENABLED = "near_pay_enabled"
        const val KEY_CASTLE_PAY_TID = "castle_pay_terminal_id"
        const val KEY_CASTLE_PAY_API_KEY = "castle_pay_api_key"
        const val KEY_CASTLE_PAY_PORT = "castle_pay_socket_port"
        const val KEY_CASTLE_PAY_SOCKET_HOST = "castle_pay_socket_host"
        const val KEY_TILL_IP_ADDRESS = "till_ip_address"
        const val KEY_CASTLE_PAY_PACKAGE = "castle_pay_package_name"
        const val KEY_WEBLINK_HOST = "weblink_host"
        const val KEY_WEBLINK_TID = "weblink_tid"
        const val KEY_WEBLINK_PAIRING_CODE = "weblink_pairing_code"
        const val KEY_RECEIPT_HEADER = "receipt_header"
        const val KEY_RECEIPT_FOOTER = "receipt_footer"
        const val KEY_PRINTER_ROUTING = "printer_routing"
        const val KEY_PRINTER_STATIONS = "printer_stations"
        const val KEY_FUNCTION_MAP = "function_map_json"
        const val KEY_KEY_MAP_LAYOUT = "key_map_layout_json"
        const val KEY_KEY_MAP_CATALOG = "key_map_catalog_json"
        const val KEY_FORCE_PRODUCT_BROWSER = "force_product_browser_over_key_maps"
        const val KEY_KEY_MAP_BROWSING_ENABLED = "key_map_browsing_enabled"
    }
}
