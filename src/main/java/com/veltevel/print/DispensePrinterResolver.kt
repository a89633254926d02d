/*
 * Maps a printer station to a printer address or printer id. Both public methods check the device
 * override first. A custom-address override is parsed directly; any other override is treated as a
 * printer id. resolve looks that id up in the venue's printer cache, and otherwise uses the till
 * config's station mapping, which needs a non-blank venue id.
 */
package com.veltevel.print

import com.veltevel.data.prefs.PrinterOverrideStore
import com.veltevel.data.prefs.PrintersCacheStore
import com.veltevel.data.prefs.TillConfigStore
import java.net.URI

/**
 * Resolver for dispense printer selection and address lookup.
 *
 * Priority: device override > till config mapping > null.
 */
class DispensePrinterResolver(
    private val tillConfigStore: TillConfigStore,
    private val printersCacheStore: PrintersCacheStore,
    private val overrideStore: PrinterOverrideStore? = null,
) {

    fun resolve(printerStationId: String, venueId: String?): PrintersCacheStore.PrinterAddress? {
        if (printerStationId.isBlank()) return null

        // A non-custom override whose id is missing from the cache, or that comes with no venue
        // id, falls through to the till mapping.
        overrideStore?.getOverride(printerStationId)?.let { override ->
            if (overrideStore.isCustomAddress(override)) {
                // A custom override that fails to parse returns null without trying the till
                // mapping.
                return parseCustomAddress(override)
            }
            if (!venueId.isNullOrBlank()) {
                printersCacheStore.getAddress(venueId, override)?.let { return it }
            }
        }

        if (venueId.isNullOrBlank()) return null
        val printerId = tillConfigStore.getPrinterIdForStation(printerStationId) ?: return null
        return printersCacheStore.getAddress(venueId, printerId)
    }

    fun resolvePrinterId(printerStationId: String, venueId: String?): String? {
        if (printerStationId.isBlank()) return null
        // Unlike resolve, any override ends the lookup here: a custom address or a blank id yields
        // null.
        overrideStore?.getOverride(printerStationId)?.let { override ->
            if (overrideStore.isCustomAddress(override)) return null
            return override.trim().takeIf { it.isNotBlank() }
        }
        if (venueId.isNullOrBlank()) return null
        return tillConfigStore.getPrinterIdForStation(printerStationId)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    private fun parseCustomAddress(raw: String): PrintersCacheStore.PrinterAddress? {
        val value = raw.trim()
        if (value.isBlank()) return null
        if (PrintersCacheStore.isUsbAddress(value) || value.equals("usb", ignoreCase = true)) {
            return PrintersCacheStore.PrinterAddress(PrintersCacheStore.usbHostLocator(value), 0)
        }
        if (value.contains("://")) {
            return try {
                val u = URI(value)
                val host = u.host?.trim()?.takeIf { it.isNotBlank() } ?: return null
                val port = if (u.port > 0) u.port else 9100
                PrintersCacheStore.PrinterAddress(host, port)
            } catch (_: Exception) {
                null
            }
        }
        val idx = value.lastIndexOf(':')
        if (idx > 0 && idx < value.length - 1) {
            val host = value.substring(0, idx).trim()
            val port = value.substring(idx + 1).trim().toIntOrNull() ?: 9100
            return if (host.isBlank()) null else PrintersCacheStore.PrinterAddress(host, port)
        }
        return PrintersCacheStore.PrinterAddress(value, 9100)
    }
}
