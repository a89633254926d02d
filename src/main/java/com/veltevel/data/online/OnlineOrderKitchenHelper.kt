/*
 * Groups an online order's basket items by the printer stations the local catalogue resolves for
 * each product. It then stores one pending kitchen print row per station and asks the kitchen
 * print worker to run. An item naming several stations is added to each of their lists, so it
 * prints at all of them. Each station's lines come from the sorting line builder and are stored as
 * JSON, with product id and unit price matched back from the basket items. The function returns
 * false when no venue id is configured or when no item reaches any station.
 */
package com.veltevel.data.online

import android.app.Application
import android.util.Log
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.PendingKitchenPrint
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.sync.KitchenPrintWorker
import com.veltevel.data.sync.ProductLocationResolver
import com.veltevel.print.SortingPrintOrder
import com.veltevel.ui.BasketItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Queues kitchen print jobs for the items of an online order, routing each
 * item to its logical printer stations via the local catalogue.
 */
object OnlineOrderKitchenHelper {
    private const val TAG = "OnlineOrderKitchen"

    /**
     * Returns true if the print jobs were queued for at least one station.
     * Failures (no venue, no items routed anywhere) return false silently.
     */
    suspend fun queueKitchenPrints(
        app: Application,
        items: List<BasketItem>,
        orderNumber: String,
        tableName: String?,
    ): Boolean = withContext(Dispatchers.IO) {
        val db = AppDatabase.getInstance(app)
        val config = TillConfigStore(app)
        val ctx = ProductLocationResolver.contextFrom(config)
        val venueId = config.venueId
        if (venueId.isNullOrBlank()) {
            ComponentLogger.log(
                app,
                ComponentLogger.Component.KitchenPrint,
                "online order kitchen: SKIP no venue_id",
            )
            return@withContext false
        }

        // Keys are station tokens. mutableMapOf keeps first-seen order, so the jobs below are
        // inserted in the order their stations were first met.
        val stationToItems = mutableMapOf<String, MutableList<BasketItem>>()
        var skippedNoProduct = 0
        var skippedNoStation = 0
        var skippedNullStation = 0
        for (item in items) {
            // Items with this id prefix count as no-product skips without a database lookup.
            if (item.productId.startsWith("online-unmapped-")) {
                skippedNoProduct++
                continue
            }
            val p = db.productDao().getById(item.productId)
            if (p == null) {
                skippedNoProduct++
                continue
            }
            val vars = db.sellingVariationDao().getByProduct(item.productId)
            val tokens = ProductLocationResolver.resolvedLogicalPrinterCsv(p, vars, ctx)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            if (tokens == null) {
                skippedNoStation++
                continue
            }
            // A whole value of "null" or "undefined" in any letter case is counted apart from a
            // missing value and routes the item nowhere.
            if (tokens.equals("null", ignoreCase = true) || tokens.equals("undefined", ignoreCase = true)) {
                skippedNullStation++
                continue
            }
            // Example: "grill, bar,,null" splits and trims to grill, bar, an empty token and null.
            // The last two are dropped, so the item joins both the grill and bar lists.
            val stations = tokens
                .split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() && it != "null" }
            for (s in stations) {
                stationToItems.getOrPut(s) { mutableListOf() }.add(item)
            }
        }
        // Reached only when every item was skipped or resolved to no usable token.
        if (stationToItems.isEmpty()) {
            Log.d(
                TAG,
                "queueKitchenPrints: no stations skippedNoProduct=$skippedNoProduct skippedNoStation=$skippedNoStation",
            )
            return@withContext false
        }

        for ((station, stationItems) in stationToItems) {
            val lines = SortingPrintOrder.buildKitchenLines(db, stationItems)
            val printedArr = JSONArray()
            for (line in lines) {
                // Built lines carry no id. The first basket item with equal name, variation and
                // quantity supplies the id and price, so two such items both match the first.
                val matchingItem = stationItems.firstOrNull {
                    it.productName == line.productName &&
                        it.variationDesc == line.variation &&
                        it.quantity == line.quantity
                }
                val o = JSONObject().apply {
                    // Pass productId only when the matching item has a non-blank one.
                    val pid = matchingItem?.productId
                    if (!pid.isNullOrBlank()) put("productId", pid)
                    put("productName", line.productName)
                    put("variationDesc", line.variation)
                    put("quantity", line.quantity)
                    // unitPrice is left out when no basket item matches the line.
                    if (matchingItem != null) {
                        put("unitPrice", matchingItem.unitPrice)
                    }
                    line.sectionHeader?.let { put("sectionHeader", it) }
                    if (line.condimentLines.isNotEmpty()) {
                        val ca = JSONArray()
                        for (cl in line.condimentLines) {
                            ca.put(cl)
                        }
                        put("condimentLines", ca)
                    }
                }
                printedArr.put(o)
            }
            val itemsJson = printedArr.toString()
            val job = PendingKitchenPrint(
                printerStationId = station,
                linesJson = itemsJson,
                tableName = tableName,
                orderNumber = orderNumber,
                tillName = config.tillName,
            )
            // Rows for all stations are inserted before the worker is enqueued.
            db.pendingKitchenPrintDao().insert(job)
            ComponentLogger.log(
                app,
                ComponentLogger.Component.KitchenPrint,
                "online order queue station=$station items=${stationItems.size} order=$orderNumber",
            )
        }
        // An enqueue exception is swallowed, so the function still returns true once rows are
        // stored.
        try {
            KitchenPrintWorker.enqueue(app)
        } catch (_: Exception) {
        }
        true
    }
}
