package com.veltevel.data.prefs

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Caches venue printers and printer metadata in shared preferences.
 */
class PrintersCacheStore(context: Context) {

    data class PrinterMeta(
        val id: String,
        val name: String?,
        val connectionType: String?,
        val tillId: String? = null,
    )

    private val prefs = context.getSharedPreferences(
        "haze_printers_cache",
        Context.MODE_PRIVATE
    )

    companion object {
        private const val KEY_PRINTERS_PREFIX = "printers_"
        private const val KEY_PRINTER_META_PREFIX = "printer_meta_"
        /** Generic host value for USB printers without a specific locator. */
        const val USB_HOST_SENTINEL = "usb"

        fun isUsbConnectionType(connectionType: String?): Boolean =
            normalizeConnectionTypeStatic(connectionType) == "USB"

        fun isLanConnectionType(connectionType: String?): Boolean {
            val normalized = normalizeConnectionTypeStatic(connectionType)
            return normalized == "LAN" ||
                normalized == "WIFI" ||
                normalized == "WI_FI" ||
                normalized == "ETHERNET" ||
                normalized == "TCP" ||
                normalized == "NETWORK"
        }

        /** True when [host] is a USB locator or a USB placeholder name. */
        fun isUsbAddress(host: String?): Boolean {
            val h = host?.trim()?.lowercase()
            // The literal strings "null" and "undefined" count as no address, not as a host name.
            if (h.isNullOrBlank() || h == "null" || h == "undefined") return false
            if (
                h == "usb port" ||
                h == "usb_port" ||
                h == "usb" ||
                h.startsWith("usb:") ||
                h.startsWith("usb/") ||
                h.startsWith("usb://")
            ) {
                return true
            }
            if (h.startsWith("/dev/usb/")) return true
            // This must match the whole string, so "lp0" counts and "lp" or "lpx" does not.
            return Regex("^lp\\d+$").matches(h)
        }

        /**
         * USB locator for an API connection address: `lpN` device paths become `usb:lpN`,
         * anything else goes through [usbHostLocator]; missing values become `usb`.
         */
        fun usbLocatorFromApiAddress(connectionAddress: String?): String {
            val raw = connectionAddress?.trim().orEmpty()
            if (raw.isBlank() || raw.equals("null", ignoreCase = true) || raw.equals("undefined", ignoreCase = true)) {
                return USB_HOST_SENTINEL
            }
            // The pattern is anchored only at the end, so "/dev/usb/lp0", "LP2" and "foo/lp3" give
            // "usb:lp0", "usb:lp2" and "usb:lp3". The digits are kept, the case of "lp" is not.
            val lp = Regex("(?:/dev/usb/)?lp(\\d+)$", RegexOption.IGNORE_CASE).find(raw)
            if (lp != null) {
                return "usb:lp${lp.groupValues[1]}"
            }
            return usbHostLocator(raw)
        }

        /**
         * Host stored for USB printers. Rewrites `usb://`, `usb:` and `usb/` prefixes to `usb:`,
         * prefixes other names with `usb:`, and maps placeholder names to `usb`.
         */
        fun usbHostLocator(connectionAddress: String?): String {
            val raw = connectionAddress?.trim().orEmpty()
            if (raw.isBlank() || raw.equals("null", ignoreCase = true) || raw.equals("undefined", ignoreCase = true)) {
                return USB_HOST_SENTINEL
            }
            val lower = raw.lowercase()
            if (lower == "usb port" || lower == "usb_port" || lower == "usb") {
                return USB_HOST_SENTINEL
            }
            val suffix = when {
                lower.startsWith("usb://") -> raw.substring(6).trim()
                lower.startsWith("usb:") -> raw.substring(4).trim()
                lower.startsWith("usb/") -> raw.substring(4).trim()
                else -> raw
            }
            // A prefix with nothing usable after it collapses to the generic host, e.g. "usb:" and
            // "usb:null" both give "usb".
            if (!suffix.isBlank() && !suffix.equals("null", ignoreCase = true)) {
                return "usb:$suffix"
            }
            return USB_HOST_SENTINEL
        }

        fun jsonOptionalString(obj: JSONObject, vararg keys: String): String? {
            for (key in keys) {
                // Keys are tried in order and the first non-empty value wins, so snake_case is
                // preferred over camelCase. Non-string values come back as their text, e.g. 5
                // gives "5".
                if (!obj.has(key) || obj.isNull(key)) continue
                val raw = obj.opt(key)?.toString()?.trim()
                    .orEmpty()
                if (raw.isEmpty() || raw.equals("null", ignoreCase = true) || raw.equals("undefined", ignoreCase = true)) {
                    continue
                }
                return raw
            }
            return null
        }

        fun formatAddressForDisplay(address: String, port: Int = 9100): String =
            if (isUsbAddress(address)) {
                // Only text after the first colon is shown: "usb:lp0" gives "USB lp0", while "usb"
                // and "/dev/usb/lp0" have no colon and give "USB".
                val suffix = address.substringAfter(':', "").trim()
                if (suffix.isBlank()) "USB" else "USB $suffix"
            } else if (port > 0 && port != 9100) {
                "$address:$port"
            } else {
                address
            }

        /**
         * Spaces and hyphens become underscores and runs collapse, so "Wi-Fi" gives "WI_FI" and
         * "cloud - printer" gives "CLOUD_PRINTER". Null or blank input gives "", which matches no
         * known type.
         */
        private fun normalizeConnectionTypeStatic(connectionType: String?): String {
            if (connectionType.isNullOrBlank()) return ""
            return connectionType
                .trim()
                .uppercase()
                .replace(Regex("[\\s\\-]+"), "_")
                .replace(Regex("_+"), "_")
        }
    }

    /**
     * Printer entry read from the printers cache.
     */
    data class PrinterInfo(
        val id: String,
        val name: String,
        val address: String,
        val port: Int = 9100,
        val model: String? = null,
        val connectionType: String? = null,
        val tillId: String? = null,
    )

    data class PrinterAddress(
        val host: String,
        val port: Int,
    )

    private fun normalizeConnectionType(connectionType: String?): String {
        if (connectionType.isNullOrBlank()) return ""
        return connectionType
            .trim()
            .uppercase()
            .replace(Regex("[\\s\\-]+"), "_")
            .replace(Regex("_+"), "_")
    }

    /**
     * True for web order screen / cloud printers, matched by connection type or name (case-insensitive).
     */
    private fun isOrderScreenPrinterConnection(connectionType: String?, name: String?): Boolean {
        if (connectionType.equals("Cloud Printer", ignoreCase = true)) return true
        val normalized = normalizeConnectionType(connectionType)
        if (normalized.contains("WEB_ORDER") ||
            normalized.contains("ORDER_SCREEN") ||
            normalized == "HAZE_ORDER" ||
            normalized.contains("HAZE_ORDER") ||
            normalized == "CLOUD_PRINTER" ||
            normalized.contains("CLOUD_PRINTER") ||
            normalized.contains("CLOUDPRINTER") ||
            normalized == "CLOUD_PRINT" ||
            normalized.contains("CLOUD_PRINT")
        ) {
            return true
        }
        // The name is checked only when the connection type matched none of the patterns. Matching
        // ignores case, so "Web Order Kitchen" counts.
        val label = name?.lowercase().orEmpty()
        return label.contains("web order") ||
            label.contains("order screen") ||
            label.contains("hazepos order") ||
            label.contains("cloud printer") ||
            label.contains("cloudprinter") ||
            label.contains("cloud-printer") ||
            label.contains("cloud_printer")
    }

    fun getCachedPrinters(venueId: String): List<PrinterInfo> {
        // Rows are rebuilt one by one; rows without an id or without a usable address are skipped.
        // Any parse failure drops the whole list and returns empty.
        val raw = prefs.getString("$KEY_PRINTERS_PREFIX$venueId", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val p = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = p.optString("id", "").ifBlank { null } ?: return@mapNotNull null
                val connectionType = p.optString("connection_type", "").ifBlank { null }
                // USB printers without a stored address fall back to the generic USB host.
                val address = p.optString("connection_address", "").ifBlank { null }
                    ?: if (isUsbConnectionType(connectionType)) USB_HOST_SENTINEL else return@mapNotNull null
                PrinterInfo(
                    id = id,
                    name = p.optString("name", id),
                    address = address,
                    port = p.optInt("port", if (isUsbAddress(address)) 0 else 9100),
                    model = p.optString("printer_model", "").ifBlank { null },
                    connectionType = connectionType,
                    tillId = p.optString("till_id", "").ifBlank { null },
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Persist printer metadata rows (id, name, connection type, till). */
    fun cachePrinterMeta(venueId: String, printers: List<JSONObject>) {
        val arr = JSONArray()
        printers.forEach { p ->
            val id = p.optString("id", "").ifBlank { null } ?: return@forEach
            val meta = JSONObject().apply {
                put("id", id)
                put("name", p.optString("name", ""))
                // Absent values are stored as "", which the readers turn back into null.
                put("connection_type", jsonOptionalString(p, "connection_type", "connectionType").orEmpty())
                jsonOptionalString(p, "till_id", "tillId")?.let { put("till_id", it) }
            }
            arr.put(meta)
        }
        // The venue's metadata list is replaced as a whole, and rows without an id are dropped.
        prefs.edit().putString("$KEY_PRINTER_META_PREFIX$venueId", arr.toString()).apply()
    }

    fun listAllPrinterMeta(venueId: String): List<PrinterMeta> {
        val raw = prefs.getString("$KEY_PRINTER_META_PREFIX$venueId", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val entry = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = entry.optString("id", "").ifBlank { null } ?: return@mapNotNull null
                PrinterMeta(
                    id = id,
                    name = entry.optString("name", "").ifBlank { null },
                    connectionType = entry.optString("connection_type", "").ifBlank {
                        // This falls back to the camelCase key for rows stored under that name.
                        entry.optString("connectionType", "")
                    }.ifBlank { null },
                    tillId = entry.optString("till_id", "").ifBlank { null },
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun getPrinterMeta(venueId: String, printerId: String): PrinterMeta? {
        val raw = prefs.getString("$KEY_PRINTER_META_PREFIX$venueId", null) ?: return null
        return try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val entry = arr.optJSONObject(i) ?: continue
                // With duplicate ids, the first row wins.
                if (entry.optString("id", "") == printerId) {
                    return PrinterMeta(
                        id = printerId,
                        name = entry.optString("name", "").ifBlank { null },
                        connectionType = entry.optString("connection_type", "").ifBlank {
                            entry.optString("connectionType", "")
                        }.ifBlank { null },
                        tillId = entry.optString("till_id", "").ifBlank { null },
                    )
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    fun shouldPostReceiveOrder(venueId: String, printerId: String): Boolean {
        // A printer without metadata never counts as an order screen.
        val meta = getPrinterMeta(venueId, printerId) ?: return false
        return isOrderScreenPrinterConnection(meta.connectionType, meta.name)
    }

    fun cachePrinters(venueId: String, printers: List<JSONObject>) {
        val arr = JSONArray()
        printers.forEach { p ->
            val connectionType = jsonOptionalString(p, "connection_type", "connectionType").orEmpty()
            val connectionAddress = jsonOptionalString(p, "connection_address", "connectionAddress")

            when {
                // USB is tested before LAN. A USB row needs no address because it falls back to
                // the generic host, while a LAN row without an address is dropped. Types are
                // stored as "USB" or "LAN" so later type checks still match.
                isUsbConnectionType(connectionType) -> {
                    val tillId = jsonOptionalString(p, "till_id", "tillId")
                    val usbLocator = usbLocatorFromApiAddress(connectionAddress)
                    val entry = JSONObject().apply {
                        put("id", p.optString("id", ""))
                        put("connection_address", usbLocator)
                        // Keeps the address as the API sent it.
                        put("api_connection_address", connectionAddress ?: "")
                        put("connection_type", "USB")
                        // USB rows always store port 0 and LAN rows always store 9100; any port
                        // from the API is ignored.
                        put("port", 0)
                        put("name", p.optString("name", ""))
                        if (tillId != null) {
                            put("till_id", tillId)
                        }
                        jsonOptionalString(p, "printer_model", "printerModel")?.let { put("printer_model", it) }
                    }
                    arr.put(entry)
                }
                isLanConnectionType(connectionType) && connectionAddress != null -> {
                    val entry = JSONObject().apply {
                        put("id", p.optString("id", ""))
                        put("connection_address", connectionAddress)
                        put("connection_type", "LAN")
                        put("port", 9100)
                        put("name", p.optString("name", ""))
                        jsonOptionalString(p, "printer_model", "printerModel")?.let { put("printer_model", it) }
                    }
                    arr.put(entry)
                }
                else -> {
                    // Other connection types are not cached here.
                }
            }
        }
        // This replaces the venue's whole list; an empty input stores an empty array.
        prefs.edit().putString("$KEY_PRINTERS_PREFIX$venueId", arr.toString()).apply()
    }

    fun getAddress(venueId: String, printerId: String): PrinterAddress? {
        val raw = prefs.getString("$KEY_PRINTERS_PREFIX$venueId", null) ?: return null
        return try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i) ?: continue
                if (p.optString("id", "") == printerId) {
                    val host = p.optString("connection_address", "").ifBlank { null }
                        ?: return null
                    val connectionType = p.optString("connection_type", "")
                    // USB entries stored with a literal "null" address fall back to the generic USB host.
                    val resolved = if (isUsbConnectionType(connectionType) &&
                        (host.equals("null", ignoreCase = true) || host.equals("usb:null", ignoreCase = true))
                    ) {
                        USB_HOST_SENTINEL
                    } else {
                        host
                    }
                    return PrinterAddress(
                        host = resolved,
                        port = p.optInt("port", if (isUsbAddress(resolved)) 0 else 9100)
                    )
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    /** Cached printer row, falling back to printer metadata when the printer is not in the printers cache. */
    data class CachedPrinter(
        val id: String,
        val name: String,
        val connectionType: String?,
        val connectionAddress: String?,
        /** Locator stored as connection_address in the printers cache. */
        val usbLocator: String?,
        val tillId: String?,
        val model: String?,
    )

    fun getCachedPrinter(venueId: String, printerId: String): CachedPrinter? {
        /**
         * Metadata is consulted only when the printers cache exists for the venue but holds no row
         * for this id. With no printers cache at all, this returns null.
         */
        val raw = prefs.getString("$KEY_PRINTERS_PREFIX$venueId", null) ?: return null
        return try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i) ?: continue
                if (p.optString("id", "") != printerId) continue
                val address = p.optString("connection_address", "").ifBlank { null }
                val apiAddress = p.optString("api_connection_address", "").ifBlank { null }
                return CachedPrinter(
                    id = printerId,
                    name = p.optString("name", printerId),
                    connectionType = p.optString("connection_type", "").ifBlank { null },
                    connectionAddress = apiAddress ?: address,
                    usbLocator = address,
                    tillId = p.optString("till_id", "").ifBlank { null },
                    model = p.optString("printer_model", "").ifBlank { null },
                )
            }
            val meta = getPrinterMeta(venueId, printerId)
            if (meta != null) {
                CachedPrinter(
                    id = meta.id,
                    name = meta.name ?: meta.id,
                    connectionType = meta.connectionType,
                    connectionAddress = null,
                    usbLocator = if (isUsbConnectionType(meta.connectionType)) USB_HOST_SENTINEL else null,
                    tillId = meta.tillId,
                    model = null,
                )
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

}
