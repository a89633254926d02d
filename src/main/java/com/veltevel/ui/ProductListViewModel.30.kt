package com.veltevel.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.PendingKitchenPrint
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.repositories.ProductRepository
import com.veltevel.data.sync.KitchenPrintWorker
import com.veltevel.data.sync.TransactionSyncUploader
import com.veltevel.print.SortingPrintOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of the ProductListViewModel class. It covers the kitchen print queueing
// and the pending transaction upload. It uses these members declared elsewhere in the class:
//   locationResolutionContext()
//   markSyncApiReachable(reachable)
class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private val db: AppDatabase
    val repository: ProductRepository
    private val tillIdStore: TillIdStore
    private val tillConfigStore: TillConfigStore
    companion object {
        private const val TAG = "ProductListViewModel"
    }

    init {
        db = AppDatabase.getDatabase(application)
        repository = ProductRepository(db)
        tillIdStore = TillIdStore(application)
        tillConfigStore = TillConfigStore(application)
    }

    /** Queues kitchen prints in the outbox, grouped by the resolved printer stations of each product. */
    private suspend fun queueKitchenPrints(
        items: List<BasketItem>,
        tableName: String?,
        orderNumber: String = "TXN-${System.currentTimeMillis()}"
    ) {
        val venueId = tillConfigStore.getVenueId()
        val calledMessage = "queueKitchenPrints: called items=${items.size} venueId=${venueId ?: "null"} table=$tableName"
        Log.d("KitchenPrint", calledMessage)
        ComponentLogger.log(getApplication(), ComponentLogger.Component.KitchenPrint, calledMessage)
        // With no venue, nothing is queued and the items are only logged.
        if (venueId.isNullOrBlank()) {
            ComponentLogger.log(getApplication(), ComponentLogger.Component.KitchenPrint, "queueKitchenPrints: SKIP \u2013 no venue_id (config not synced or till not linked)")
            return
        }
        // Group by printer station id so each outbox row stores one station.
        val stationsByLogicalId = mutableMapOf<String, MutableList<BasketItem>>()
        var skippedNoProduct = 0
        var skippedNoStation = 0
        var skippedInvalid = 0
        val ctx = locationResolutionContext()
        for (item in items) {
            val product = repository.getProductById(item.productId)
            if (product == null) {
                skippedNoProduct++
                ComponentLogger.log(getApplication(), ComponentLogger.Component.KitchenPrint, "queueKitchenPrints: skip productId=${item.productId} name=${item.productName} \u2013 product not in DB")
                continue
            }
            // Resolve the printer stations for the product
            val logicalPrinterId = repository.resolvedPrinterStationsCsv(item.productId, ctx)?.trim()?.takeIf { it.isNotBlank() }
            if (logicalPrinterId == null) {
                skippedNoStation++
                ComponentLogger.log(getApplication(), ComponentLogger.Component.KitchenPrint, "queueKitchenPrints: skip productId=${item.productId} name=${item.productName} \u2013 logicalPrinterId is null/blank (product has no printer_station_id)")
                continue
            }
            // Only a whole value of "null" or "undefined" in any case is rejected here. Single
            // entries inside a list are filtered in the split below.
            if (logicalPrinterId.equals("null", ignoreCase = true) || logicalPrinterId.equals("undefined", ignoreCase = true)) {
                skippedInvalid++
                ComponentLogger.log(getApplication(), ComponentLogger.Component.KitchenPrint, "queueKitchenPrints: skip productId=${item.productId} \u2013 logicalPrinterId=$logicalPrinterId (invalid)")
                continue
            }
            // Splits the CSV so an item with stations "A, null,B" is filed under both A and B and
            // prints at each. Blank entries and a lowercase "null" entry are dropped.
            val stationIds = logicalPrinterId.split(",").map { it.trim() }.filter { it.isNotBlank() && it != "null" }
            for (stationId in stationIds) {
                // The same basket item can sit in several station lists, so it may be written to
                // more than one outbox row.
                stationsByLogicalId.getOrPut(stationId) { mutableListOf() }.add(item)
            }
        }
        // When nothing resolved to a station, no row is inserted and the worker is not scheduled.
        if (stationsByLogicalId.isEmpty()) {
            ComponentLogger.log(getApplication(), ComponentLogger.Component.KitchenPrint, "queueKitchenPrints: no items to print \u2013 skippedNoProduct=$skippedNoProduct skippedNoStation=$skippedNoStation skippedInvalid=$skippedInvalid")
            return
        }
        for ((logicalPrinterId, printItems) in stationsByLogicalId) {
            val kitchenLines = SortingPrintOrder.buildKitchenLines(db, printItems)
            val itemsArray = JSONArray()
            for (line in kitchenLines) {
                val obj = JSONObject()
                // Only top-level lines are matched back to a basket item, by name, variation and
                // quantity. The first match wins, so identical basket rows share one productId and
                // unitPrice. Indented lines never get either field.
                val basketMatch = if (line.indentLevel <= 0) {
                    printItems.find { it.productName == line.productName && it.variationDesc == line.variation && it.quantity == line.quantity }
                } else null
                basketMatch?.productId?.takeIf { it.isNotBlank() }?.let { obj.put("productId", it) }
                obj.put("productName", line.productName)
                obj.put("variationDesc", line.variation)
                obj.put("quantity", line.quantity)
                basketMatch?.let { obj.put("unitPrice", it.unitPrice) }
                line.sectionHeader?.let { obj.put("sectionHeader", it) }
                if (line.indentLevel > 0) obj.put("indentLevel", line.indentLevel)
                if (line.condimentLines.isNotEmpty()) {
                    obj.put("condimentLines", JSONArray(line.condimentLines))
                }
                itemsArray.put(obj)
            }
            val itemsJson = itemsArray.toString()
            // Writes one outbox row per station. Every row from this call shares the same
            // orderNumber and table.
            db.pendingKitchenPrintDao().insert(
                PendingKitchenPrint(
                    printerId = logicalPrinterId,
                    itemsJson = itemsJson,
                    tableName = tableName,
                    orderNumber = orderNumber,
                    tillName = tillConfigStore.getTillName()
                )
            )
            ComponentLogger.log(getApplication(), ComponentLogger.Component.KitchenPrint, "queue: station=$logicalPrinterId items=${printItems.size} table=$tableName")
        }
        // A failure to schedule the worker is swallowed. The rows are already inserted, so they
        // stay in the outbox.
        try {
            KitchenPrintWorker.enqueue(getApplication())
        } catch (_: Exception) { }
    }

    /**
     * Upload pending transactions and return a batch summary for sync messaging.
     */
    suspend fun uploadPendingTransactionsBatch(): TransactionSyncUploader.UploadBatchResult {
        return withContext(Dispatchers.IO) {
            val tillId = tillIdStore.getTillId()
            // Without a till id the uploader is never called and reachability is left unchanged.
            // The caller sees an empty result with allSucceeded false.
            if (tillId.isNullOrBlank()) {
                Log.w(TAG, "uploadPendingTransactions: skipped \u2013 no till_id configured")
                return@withContext TransactionSyncUploader.UploadBatchResult(0, 0, false)
            }
            val result = TransactionSyncUploader.uploadPending(getApplication())
            // Reachability is marked false whenever any transaction in the batch failed, not only
            // when none got through.
            markSyncApiReachable(result.allSucceeded)
            result
        }
    }

    /**
     * Upload pending transactions.
     * Returns number successfully synced (for UI messaging).
     */
    suspend fun uploadPendingTransactions(): Int {
        // Only the uploaded count is kept. The other fields of the batch result are dropped.
        return uploadPendingTransactionsBatch().uploadedCount
    }
}
