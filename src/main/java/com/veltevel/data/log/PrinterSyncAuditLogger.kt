/*
 * Logs, for one venue, a read-only snapshot of how printers, stations and products route to cloud
 * printing, all into the printer component log. It first resolves a venue id. It then logs each
 * cached printer's connection details, each station whose routed printer has
 * shouldPostReceiveOrder set, and each active product that reaches such a printer through any of
 * its stations. It ends with a summary of counts. Nothing is stored or changed; the only effect is
 * the log lines.
 */
package com.veltevel.data.log

import android.content.Context
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.prefs.PrintersCacheStore
import com.veltevel.data.prefs.TillConfigStore

object PrinterSyncAuditLogger {
    private const val P = "printer_audit:"

    suspend fun logPrinterAndCloudRoutingAudit(
        context: Context,
        venueId: String?,
        tillConfigStore: TillConfigStore,
        printersCacheStore: PrintersCacheStore,
        db: AppDatabase,
        source: String,
    ) {
        val app = context.applicationContext
        // A non-blank argument wins, otherwise the till config's stored venue is used; when both
        // are blank, the audit logs a skip line and returns.
        val vid = venueId?.trim()?.takeIf { it.isNotBlank() }
            ?: tillConfigStore.venueId?.trim()?.takeIf { it.isNotBlank() }
        val comp = ComponentLogger.Component.PrinterLog
        if (vid.isNullOrBlank()) {
            ComponentLogger.log(app, comp, "$P skip source=$source reason=no_venue_id")
            return
        }

        ComponentLogger.log(app, comp, "$P === source=$source venue=$vid ===")

        val printers = printersCacheStore.listAllPrinterMeta(vid)
        // Empty printer metadata is only noted here; the station and product passes still run
        // afterwards.
        if (printers.isEmpty()) {
            ComponentLogger.log(app, comp, "$P no_printer_metadata (run till config sync or product sync with printers[] in config)")
        }
        for (p in printers) {
            val addr = printersCacheStore.getAddress(vid, p.id)
            // An address counts as USB or as LAN TCP, never both. A printer with no cached address
            // reports false for both flags and "-" for both hosts.
            val isUsb = addr != null && PrintersCacheStore.isUsbAddress(addr.host)
            val hasTcp = addr != null && !isUsb
            val cloudFlag = printersCacheStore.shouldPostReceiveOrder(vid, p.id)
            ComponentLogger.log(
                app,
                comp,
                "$P printer id=${p.id} name=${p.name.orEmpty()} connection_type=${p.connectionType.orEmpty()}" +
                    " lan_tcp=${hasTcp} usb=${isUsb} tcp_host=${if (hasTcp) addr?.host ?: "-" else "-"}" +
                    " usb_host=${if (isUsb) addr?.host ?: "-" else "-"}" +
                    " cloud_print_route=${cloudFlag}",
            )
        }

        var stationRoutesToCloud = 0
        // Each station-to-printer mapping is tested on its own, so two stations routed to the same
        // cloud printer count as 2.
        for ((stationId, logicalId) in tillConfigStore.printerRouting) {
            if (printersCacheStore.shouldPostReceiveOrder(vid, logicalId)) {
                stationRoutesToCloud++
                ComponentLogger.log(
                    app,
                    comp,
                    "$P station_routes_to_cloud station_id=$stationId printer_id=$logicalId",
                )
            }
        }
        if (stationRoutesToCloud == 0) {
            ComponentLogger.log(
                app,
                comp,
                "$P no_station_routes_to_cloud (printer_routing empty or no Cloud Printer / Order Screen destination)",
            )
        }

        val products = db.productDao().getAllActive()
        var productCloudPairs = 0
        for (p in products) {
            val raw = p.logicalPrinterId?.trim()?.takeIf { it.isNotBlank() } ?: continue
            // Example: " 3, null ,,7" becomes [3, 7]; blank entries and the literal text null in
            // any case are dropped.
            val stations = raw.split(',').map { it.trim() }.filter { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            if (stations.isEmpty()) continue
            var routesCloud = false
            for (stationId in stations) {
                // Stations with no mapped printer are skipped. One cloud-routed station is enough
                // to count the product, so the loop stops at the first match.
                val pid = tillConfigStore.getPrinterIdForStation(stationId) ?: continue
                if (printersCacheStore.shouldPostReceiveOrder(vid, pid)) {
                    routesCloud = true
                    break
                }
            }
            if (routesCloud) {
                productCloudPairs++
                val line = p.name.replace("\r", " ").replace("\n", " ").take(120)
                ComponentLogger.log(
                    app,
                    comp,
                    "$P product_cloud_station productId=${p.id} name=$line logicalPrinterId=$raw",
                )
            }
        }
        // The summary line counts products that reach a cloud station, all active products, and
        // printers found in the metadata cache.
        ComponentLogger.log(
            app,
            comp,
            "$P summary products_with_cloud_station=$productCloudPairs active_products=${products.size} printers_in_meta=${printers.size}",
        )
    }
}
