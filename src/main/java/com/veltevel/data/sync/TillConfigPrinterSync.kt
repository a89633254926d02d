/*
 * Caches the venue's printer list and the till list, then stores how this till reaches its
 * assigned printer. A single suspend call runs on the IO dispatcher. It takes printers from the
 * config or from the API and writes them to PrintersCacheStore, then refreshes the tills cache. It
 * then finds the printer whose id matches the config and writes a USB or LAN route into the
 * caller's TillConfigStore. An audit log and an IP change report follow, and failures in the tills
 * or audit steps are logged without stopping the rest.
 */
package com.veltevel.data.sync

import android.content.Context

import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.api.TillConfigApi
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.PrinterSyncAuditLogger
import com.veltevel.data.prefs.PrintersCacheStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.VenueTillsCacheStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cache full venue printer list and assigned printer LAN/USB route. */
object TillConfigPrinterSync {

    suspend fun cachePrintersAndAssignedConnection(
        context: Context,
        config: TillConfigApi.TillConfig,
        baseUrl: String,
        token: String?,
        tillId: String,
        tillConfigStore: TillConfigStore,
        logTag: String,
        clearAssignedOnFailure: Boolean
    ): Unit = withContext(Dispatchers.IO) {
        // A null or blank venue id returns before any store is touched, so whatever route was
        // stored earlier is kept.
        val venueId = config.venueId?.ifBlank { null } ?: return@withContext
        val ctx = context.applicationContext
        try {
            val api = HazeSyncApiClient(HazeSyncConfig(baseUrl, token.orEmpty(), tillId), ctx)
            // Printers embedded in the config win; the API is only called when that list is empty.
            val allPrinters = if (config.printersFromConfig.isNotEmpty()) {
                ComponentLogger.log(ctx,
                    ComponentLogger.Component.ConfigSync,
                    "$logTag: printers from config (${config.printersFromConfig.size})"
                )
                config.printersFromConfig
            } else {
                api.fetchPrinters(venueId)
            }
            ComponentLogger.log(ctx, ComponentLogger.Component.ConfigSync,
                "$logTag: cached ${allPrinters.size} printers for venue=$venueId"
            )
            val printerStore = PrintersCacheStore(ctx)
            printerStore.cachePrinterMeta(venueId, allPrinters)
            printerStore.cachePrinters(venueId, allPrinters)
            // Tills are best effort: a failure here is only logged and the printer route is still
            // resolved, and an empty result leaves the earlier tills cache as it was.
            try {
                val tills = api.fetchTills()
                if (tills.isNotEmpty()) {
                    VenueTillsCacheStore(ctx).cacheTills(tills)
                    ComponentLogger.log(ctx, ComponentLogger.Component.ConfigSync,
                        "$logTag: cached ${tills.size} tills for USB print forwarding"
                    )
                }
            } catch (e: Exception) {
                ComponentLogger.log(ctx, ComponentLogger.Component.ConfigSync, "$logTag: tills cache failed", e)
            }

            // A printer with no id compares as an empty string, so a blank assigned id could match
            // it; the inner blank check turns that case into a cleared route.
            val assigned = allPrinters.firstOrNull { it.optString("id", "") == config.assignedPrinterId }
            if (assigned != null) {
                if (!config.assignedPrinterId.isNullOrBlank()) {
                    val connType = PrintersCacheStore.jsonOptionalString(assigned, "connection_type", "connectionType") ?: ""
                    val connAddr = PrintersCacheStore.jsonOptionalString(assigned, "connection_address", "connectionAddress")
                    when {
                        // A USB route carries port 0 and the printer's till id, with the locator
                        // built from the API address.
                        PrintersCacheStore.isUsbConnectionType(connType) -> {
                            val assignedTillId = PrintersCacheStore.jsonOptionalString(assigned, "till_id", "tillId")
                            tillConfigStore.setAssignedPrinterConnection(
                                PrintersCacheStore.usbLocatorFromApiAddress(connAddr),
                                0,
                                "USB",
                                assignedTillId
                            )
                        }
                        // LAN needs an address and is paired with port 9100; a LAN type without an
                        // address, or any other type, clears the route.
                        PrintersCacheStore.isLanConnectionType(connType) && connAddr != null ->
                            tillConfigStore.setAssignedPrinterConnection(connAddr, 9100, "LAN")
                        else -> tillConfigStore.setAssignedPrinterConnection(null)
                    }
                } else {
                    tillConfigStore.setAssignedPrinterConnection(null)
                }
            } else {
                tillConfigStore.setAssignedPrinterConnection(null)
            }
            try {
                PrinterSyncAuditLogger.logPrinterAndCloudRoutingAudit(ctx, venueId, tillConfigStore, printerStore,
                    AppDatabase.getInstance(ctx), logTag)
            } catch (e: Exception) {
                ComponentLogger.log(ctx, ComponentLogger.Component.ConfigSync, "$logTag: printer audit failed", e)
            }
            TillIpUpdateReporter.reportIfChanged(ctx, "$logTag-printers")
        } catch (e: Exception) {
            ComponentLogger.log(ctx, ComponentLogger.Component.ConfigSync, "$logTag: printers failed", e)
            if (clearAssignedOnFailure) tillConfigStore.setAssignedPrinterConnection(null)
        }
    }
}
