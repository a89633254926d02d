/*
 * Sends basket items to kitchen printers, grouped by printer station. printForItems checks the
 * till and venue ids first, then works on an IO coroutine. There it reads each item's station list
 * from the product repository and maps each station to a printer through DispensePrinterResolver.
 * It builds ticket lines from the database, hands them to KitchenTicketPrinter and logs each
 * outcome.
 */
package com.veltevel.print

import android.content.Context
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.repositories.ProductRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Prints basket items to the kitchen printer(s) of their printer stations.
 */
class KitchenPrintService(
    private val context: Context,
    private val productRepository: ProductRepository,
    private val tillConfigStore: com.veltevel.data.prefs.TillConfigStore,
    private val printersCacheStore: com.veltevel.data.prefs.PrintersCacheStore
) {
    private val dispensePrinterResolver = DispensePrinterResolver(
        tillConfigStore,
        printersCacheStore,
        com.veltevel.data.prefs.PrinterOverrideStore(context)
    )

    fun printForItems(
        items: List<com.veltevel.ui.BasketItem>,
        tableName: String?
    ) {
        val tillId = TillIdStore(context).tillId
        val venueId = tillConfigStore.venueId
        // If either id is missing, the method returns before any coroutine starts, so nothing
        // prints and nothing is logged.
        if (tillId.isNullOrBlank() || venueId.isNullOrBlank()) return

        // Each call makes its own scope with no lifecycle, so the method returns before printing
        // finishes.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val productLocationContext = com.veltevel.data.sync.ProductLocationResolver.contextFrom(tillConfigStore)
                // Group by station
                val byStation = linkedMapOf<String, MutableList<com.veltevel.ui.BasketItem>>()
                for (item in items) {
                    val resolvedCsv = productRepository.resolvedPrinterStationsCsv(item.productId, productLocationContext)
                    // For example, " A, null ,B," gives ["A", "B"]. A null or blank CSV gives no
                    // stations, so that item prints nowhere.
                    val tokens = resolvedCsv?.trim()?.takeIf { it.isNotBlank() }?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() && it != "null" }
                        ?: emptyList()
                    for (token in tokens) {
                        // An item listed under two stations goes on both tickets, and the linked
                        // map keeps stations in first-seen order.
                        byStation.getOrPut(token) { mutableListOf() }.add(item)
                    }
                }
                for ((station, stationItems) in byStation) {
                    val resolved = dispensePrinterResolver.resolve(station, venueId)
                    val printer = resolved
                    if (printer == null) {
                        ComponentLogger.log(context, ComponentLogger.Component.General, "KitchenPrint: no printer for station=$station")
                        // A station with no printer is skipped, and the other stations still
                        // print.
                        continue
                    }
                    val printerId = dispensePrinterResolver.resolvePrinterId(station, venueId)
                    val db = com.veltevel.data.db.AppDatabase.getInstance(context)
                    val lines = com.veltevel.print.SortingPrintOrder.buildKitchenLines(db, stationItems)
                    KitchenTicketPrinter(printer.host, printer.port, context = context, printerId = printerId, tillConfigStore = tillConfigStore).printKitchenTicket(lines, tableName) { result, error ->
                        if (result) {
                            ComponentLogger.log(context, ComponentLogger.Component.General, "KitchenPrint: sent to ${printer.host} station=$station items=${lines.size}")
                        } else {
                            ComponentLogger.log(context, ComponentLogger.Component.General, "KitchenPrint failed: ${error ?: "unknown"}")
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception here stops the remaining stations, not just the current one.
                ComponentLogger.log(context, ComponentLogger.Component.General, "KitchenPrint error", e)
            }
        }
    }
}
