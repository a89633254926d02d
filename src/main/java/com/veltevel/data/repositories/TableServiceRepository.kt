package com.veltevel.data.repositories

import android.content.Context
import android.util.Log
import com.veltevel.data.StoredSaleOpenItems
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.api.TransactionLineFields
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.StoredSaleSummary
import com.veltevel.data.entities.displayLabel
import com.veltevel.data.entities.readConfiguratorSelections
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TableActionTrace
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TableSyncSinceStore
import com.veltevel.data.prefs.TillIdStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.round

private const val DEFAULT_SINCE = "2000-01-01T00:00:00.000Z"
private const val STORED_SALES_MAX_ATTEMPTS = 3
private const val STORED_SALES_RETRY_DELAY_MS = 1800L

// Error messages that point to a temporary backend state rather than a real failure.
private fun isTransientStoredSalesError(e: Throwable): Boolean {
    val m = (e.message ?: "").lowercase()
    // A null message never counts as transient; matching is case-insensitive.
    return "deployment" in m || "redeploy" in m || "does not exist" in m
}

class TableServiceRepository(
    internal val context: Context,
    private val tokenStore: SyncTokenStore,
    private val tillIdStore: TillIdStore,
    private val tableSyncSinceStore: TableSyncSinceStore
) {
    internal val summaryDao = AppDatabase.getInstance(context.applicationContext).storedSaleSummaryDao()

    /**
     * Writes the cached summary row for a table with the given [total]. The tab discount is kept from the
     * cached row; the item count is [itemQtyCount] when given, otherwise the cached one.
     */
    suspend fun patchLocalTableSummary(
        venueId: String,
        ssuuid: String,
        name: String,
        total: Double,
        itemQtyCount: Int? = null
    ): Unit =
        withContext(Dispatchers.IO) {
            val existing = summaryDao.getByVenue(venueId).find { it.ssuuid == ssuuid }
            // The discount is never taken from the caller; it comes only from the cached row, or
            // is 0 for a new row.
            val discountPct = existing?.discountPercentage ?: 0.0
            // An explicit count wins, even 0. Null falls back to the cached count, then to 0.
            val itemQty = itemQtyCount ?: existing?.itemQtyCount ?: 0
            summaryDao.insertAll(
                listOf(
                    StoredSaleSummary(
                        venueId = venueId,
                        ssuuid = ssuuid,
                        name = name,
                        total = total,
                        discountPercentage = discountPct,
                        itemQtyCount = itemQty
                    )
                )
            )
        }

    /** Cached item count for this table, or null when the table is not in the local cache. */
    suspend fun getCachedItemQtyCount(venueId: String, ssuuid: String): Int? =
        withContext(Dispatchers.IO) {
            summaryDao.getByVenue(venueId).find { it.ssuuid == ssuuid }?.itemQtyCount
        }

    suspend fun removeTableFromCache(venueId: String, ssuuid: String) {
        withContext(Dispatchers.IO) {
            summaryDao.delete(venueId, ssuuid)
            ComponentLogger.log(context.applicationContext, ComponentLogger.Component.TableSync, "removeTableFromCache: ssuuid=$ssuuid")
        }
    }

    /** Overwrites the cached total and item count with the server's values. */
    suspend fun patchLocalTableSummaryFromServer(
        venueId: String,
        ssuuid: String,
        name: String,
        serverTotal: Double,
        serverItemQty: Int
    ) {
        withContext(Dispatchers.IO) {
            // A negative server count is stored as 0.
            patchLocalTableSummary(venueId, ssuuid, name, serverTotal, serverItemQty.coerceAtLeast(0))
            ComponentLogger.log(
                context.applicationContext,
                ComponentLogger.Component.TableSync,
                "patchLocalTableSummaryFromServer: ssuuid=$ssuuid total=$serverTotal itemQty=$serverItemQty"
            )
        }
    }

    /**
     * Adds a delta to the cached total and item qty (never below zero) and returns the new values.
     * If the table row is missing, a row is created from the deltas.
     */
    suspend fun adjustLocalTableSummary(
        venueId: String,
        ssuuid: String,
        name: String,
        deltaTotal: Double,
        deltaItemQty: Int
    ): TableSummarySnapshot = withContext(Dispatchers.IO) {
        val cached = summaryDao.getByVenue(venueId).find { it.ssuuid == ssuuid }
        val discountPct = cached?.discountPercentage ?: 0.0
        val newTotal: Double
        val newItemQty: Int
        if (cached == null) {
            // With no cached row, negative deltas clamp to zero. For example, a delta of -3.00
            // creates a row with total 0.0.
            newTotal = deltaTotal.coerceAtLeast(0.0)
            newItemQty = deltaItemQty.coerceAtLeast(0)
        } else {
            // For example, a cached 10.00 plus a delta of -12.50 gives 0.0, and a count of 2 plus
            // -1 gives 1.
            newTotal = maxOf(0.0, cached.total + deltaTotal)
            newItemQty = maxOf(0, cached.itemQtyCount + deltaItemQty)
        }
        summaryDao.insertAll(
            listOf(
                StoredSaleSummary(
                    venueId = venueId,
                    ssuuid = ssuuid,
                    name = name,
                    total = newTotal,
                    discountPercentage = discountPct,
                    itemQtyCount = newItemQty
                )
            )
        )
        TableSummarySnapshot(newTotal, newItemQty)
    }

    suspend fun addToLocalTableSummary(
        venueId: String,
        ssuuid: String,
        name: String,
        addedTotal: Double,
        addedItemQty: Int
    ): TableSummarySnapshot = adjustLocalTableSummary(venueId, ssuuid, name, addedTotal, addedItemQty)

    /**
     * Patches the cached summary from the server values when the cached total differs by more than 0.05
     * or the item count differs. Returns true when the cache was patched.
     */
    suspend fun reconcileLocalTableSummaryFromServerIfNeeded(
        venueId: String,
        ssuuid: String,
        name: String,
        serverTotal: Double,
        serverItemQty: Int
    ): Boolean = withContext(Dispatchers.IO) {
        val cached = summaryDao.getByVenue(venueId).find { it.ssuuid == ssuuid }
        val cachedTotal = cached?.total ?: 0.0
        val cachedQty = cached?.itemQtyCount ?: 0
        // A tolerance of 0.05 absorbs rounding. For example, cached 12.50 against server 12.54
        // matches, but 12.56 patches. A missing row counts as total 0 and count 0, so an empty
        // server table with no row is not written.
        val totalMatches = abs(cachedTotal - serverTotal) <= 0.05
        // A negative server count is compared as 0, the same value the patch would store.
        val qtyMatches = cachedQty == serverItemQty.coerceAtLeast(0)
        if (totalMatches && qtyMatches) return@withContext false
        patchLocalTableSummaryFromServer(venueId, ssuuid, name, serverTotal, serverItemQty)
        ComponentLogger.log(
            context.applicationContext,
            ComponentLogger.Component.TableSync,
            "TABLE_SUMMARY_RECONCILE ssuuid=$ssuuid cachedTotal=$cachedTotal serverTotal=$serverTotal cachedQty=$cachedQty serverQty=$serverItemQty"
        )
        true
    }

    /** Patches the cached total only, keeping the cached item count. */
    suspend fun patchLocalTableTotal(venueId: String, ssuuid: String, name: String, total: Double) {
        patchLocalTableSummary(venueId, ssuuid, name, total, null)
    }

    /** Open tables for this venue from the local summary DB (no HTTP). */
    suspend fun getCachedOpenTables(venueId: String): List<StoredSaleItem> = withContext(Dispatchers.IO) {
        // Item counts are not carried into StoredSaleItem.
        summaryDao.getByVenue(venueId).map {
            StoredSaleItem(
                ssuuid = it.ssuuid,
                name = it.name,
                total = it.total,
                discountPercentage = it.discountPercentage
            )
        }
    }

    /** Find open table in local summary DB by name (case-insensitive). */
    suspend fun findOpenTableByName(venueId: String, name: String): StoredSaleItem? = withContext(Dispatchers.IO) {
        val list = summaryDao.getByVenue(venueId)
        // Both sides are trimmed and lowercased. When names repeat, the first row returned by the
        // DAO wins.
        val normalized = name.trim().lowercase()
        list.firstOrNull { it.name.trim().lowercase() == normalized }?.let {
            StoredSaleItem(
                ssuuid = it.ssuuid,
                name = it.name,
                total = it.total,
                discountPercentage = it.discountPercentage
            )
        }
    }

    private suspend fun client(): HazeSyncApiClient {
        // Without a base URL, the default sync base is used. A missing token throws, and a missing
        // till id is sent as an empty string.
        val base = tokenStore.baseUrl ?: "https://pos-sync.example"
        val token = tokenStore.getTokenOrDefault(base) ?: throw IllegalStateException("Sync not configured")
        val tillId = tillIdStore.tillId ?: ""
        return HazeSyncApiClient(HazeSyncConfig(base, token, tillId), context.applicationContext)
    }

    /**
     * Loads open stored sales for the venue using incremental sync: fetches changes since the stored server time
     * (or since 2000 when the local cache is empty), applies them to the local Room DB and saves the new server time.
     * Transient failures are retried, up to three attempts in total.
     */
    suspend fun listOpenStoredSales(venueId: String): TablesLoadResult = withContext(Dispatchers.IO) {
        ComponentLogger.log(context.applicationContext, ComponentLogger.Component.TableSync, "listOpenStoredSales: venueId=$venueId")
        val existingRows = summaryDao.getByVenue(venueId)
        // An empty cache always syncs from 2000, even when a since time is stored, because a
        // changes-only fetch cannot restore tables that did not change after that time.
        val since = if (existingRows.isEmpty()) "2000-01-01T00:00:00.000Z" else tableSyncSinceStore.getSince(venueId) ?: "2000-01-01T00:00:00.000Z"
        // The client is built outside the retry loop, so a missing token fails at once and is not
        // retried.
        val client = client()
        var lastError: Throwable? = null
        repeat(3) { attempt ->
            try {
                val result = client.fetchStoredSalesChanges(venueId, since)
                val serverTime = result.serverTime
                // The new server time is stored before the changes are applied. A retry still asks
                // for the same window, because since was read once before the loop.
                if (serverTime != null) tableSyncSinceStore.setSince(venueId, serverTime)
                val changes = result.data
                for (change in changes) {
                    // A change without an ssuuid cannot be matched to a row and is skipped.
                    val ssuuid = change.optString("ssuuid", "").takeIf { it.isNotBlank() } ?: continue
                    // A missing status counts as open. Any other status, in any case, removes the
                    // local row.
                    val status = change.optString("status", "open").lowercase()
                    if (status != "open") {
                        summaryDao.delete(venueId, ssuuid)
                        continue
                    }
                    val name = change.optString("name", "").takeIf { it.isNotBlank() } ?: "Table"
                    val total = change.optDouble("total", 0.0).coerceAtLeast(0.0)
                    // The change feed carries no item count, so the cached count is kept, or 0 for
                    // a table new to the cache. The venue rows are read again for each change, so
                    // earlier writes in this loop are seen.
                    val itemQtyCount = summaryDao.getByVenue(venueId).find { it.ssuuid == ssuuid }?.itemQtyCount ?: 0
                    // The discount is clamped to 0–100 so the bill maths never sees a negative or
                    // over-100 percentage.
                    val discountPercentage = change.optDouble("discount_percentage", 0.0).coerceIn(0.0, 100.0)
                    summaryDao.insertAll(listOf(StoredSaleSummary(venueId = venueId, ssuuid = ssuuid, name = name, total = total, discountPercentage = discountPercentage, itemQtyCount = itemQtyCount)))
                }
                val list = summaryDao.getByVenue(venueId).map { StoredSaleItem(it.ssuuid, it.name, it.total, it.discountPercentage) }
                ComponentLogger.log(context.applicationContext, ComponentLogger.Component.TableSync, "listOpenStoredSales: success changes=${changes.size} tables=${list.size}")
                return@withContext TablesLoadResult(list = list, changesCount = changes.size)
            } catch (e: Throwable) {
                lastError = e
                ComponentLogger.log(
                    context.applicationContext,
                    ComponentLogger.Component.TableSync,
                    "listOpenStoredSales attempt ${attempt + 1} failed",
                    e
                )
                // The third attempt (index 2) always rethrows. A non-transient error rethrows at
                // once without waiting. The worst case is two 1800 ms waits, about 3.6 s, before
                // the last error surfaces.
                if (attempt == 2) throw e
                if (!isTransientStoredSalesError(e)) throw e
                Log.w(
                    "TableServiceRepository",
                    "stored-sales/changes attempt ${attempt + 1} failed (${e.message}), retrying in 1800ms"
                )
                delay(1800L)
            }
        }
        throw lastError ?: IllegalStateException("Could not load tables")
    }

    /**
     * Full sync: replaces the local open-table rows for this venue with the server's full open list (keeping cached
     * item counts) and clears the incremental sync time. Transient failures are retried, up to three attempts in total.
     */
    suspend fun listOpenStoredSalesFullSync(venueId: String): List<StoredSaleItem> = withContext(Dispatchers.IO) {
        ComponentLogger.log(context.applicationContext, ComponentLogger.Component.TableSync, "listOpenStoredSalesFullSync: venueId=$venueId")
        val client = client()
        var lastError: Throwable? = null
        repeat(3) { attempt ->
            try {
                val tabs = client.fetchStoredSales(venueId, "open")
                // Counts are captured before the venue rows are deleted below. Without this, every
                // table would come back with an item count of 0.
                val existing = summaryDao.getByVenue(venueId).associateBy { it.ssuuid }
                val entities = tabs.mapNotNull { json ->
                    val ssuuid = json.optString("ssuuid", "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    val name = json.optString("name", "").takeIf { it.isNotBlank() } ?: "Table"
                    val total = json.optDouble("total", 0.0)
                    val discountPercentage = json.optDouble("discount_percentage", 0.0).coerceIn(0.0, 100.0)
                    val itemQtyCount = existing[ssuuid]?.itemQtyCount ?: 0
                    StoredSaleSummary(venueId = venueId, ssuuid = ssuuid, name = name, total = total, discountPercentage = discountPercentage, itemQtyCount = itemQtyCount)
                }
                // Deleting all venue rows first drops tables the server no longer lists. When the
                // list is empty, nothing is inserted and the venue is left with no rows.
                summaryDao.deleteByVenue(venueId)
                if (entities.isNotEmpty()) summaryDao.insertAll(entities)
                // With the since time cleared, the next incremental call falls back to the 2000
                // start time.
                tableSyncSinceStore.clearSince(venueId)
                ComponentLogger.log(context.applicationContext, ComponentLogger.Component.TableSync, "listOpenStoredSalesFullSync: success tables=${entities.size}")
                return@withContext entities.map { StoredSaleItem(it.ssuuid, it.name, it.total, it.discountPercentage) }
            } catch (e: Throwable) {
                lastError = e
                ComponentLogger.log(
                    context.applicationContext,
                    ComponentLogger.Component.TableSync,
                    "listOpenStoredSalesFullSync attempt ${attempt + 1} failed",
                    e
                )
                if (attempt == 2) throw e
                if (!isTransientStoredSalesError(e)) throw e
                Log.w(
                    "TableServiceRepository",
                    "stored-sales full sync attempt ${attempt + 1} failed (${e.message}), retrying in 1800ms"
                )
                delay(1800L)
            }
        }
        throw lastError ?: IllegalStateException("Could not load tables")
    }

    /**
     * Create a new open stored sale (table tab) on the server.
     *
     * Side effects: inserts a row into local stored_sale_summary and, when [traceCreateTable] is set, calls
     * TableActionTrace.traceCreateTable. Returns table name and QR URL for printing.
     */
    suspend fun openTable(
        venueId: String,
        name: String,
        groupId: String? = null,
        userId: String? = null,
        traceCreateTable: Boolean = true
    ): TableHeader = withContext(Dispatchers.IO) {
        val base = tokenStore.baseUrl ?: "https://pos-sync.example"
        val token = tokenStore.getTokenOrDefault(base) ?: throw IllegalStateException("Sync not configured")
        val tillId = tillIdStore.tillId
        val client = HazeSyncApiClient(HazeSyncConfig(base, token, tillId ?: ""), context.applicationContext)
        val body = JSONObject().apply {
            put("venue_id", venueId)
            put("name", name)
            // A new tab always starts at 0%, and the local row below mirrors that with zero total
            // and count.
            put("discount_percentage", 0)
            if (!groupId.isNullOrBlank()) put("stored_sale_group_id", groupId)
            // till_id is sent only when one is stored, although the client itself gets an empty
            // string.
            if (!tillId.isNullOrBlank()) put("till_id", tillId)
            if (!userId.isNullOrBlank()) put("user_identifier", userId)
        }
        val (success, ssuuid) = client.createStoredSale(body)
        // A blank ssuuid counts as failure, and then nothing is written locally.
        if (!success || ssuuid.isNullOrBlank()) {
            Log.e("TableServiceRepository", "Failed to create stored sale \u00e2\u20ac\u201c success=$success ssuuid=$ssuuid")
            throw IllegalStateException("Failed to open table")
        }
        // Persist the newly created table locally so it appears in the list immediately
        summaryDao.insertAll(listOf(StoredSaleSummary(venueId = venueId, ssuuid = ssuuid, name = name, total = 0.0, discountPercentage = 0.0, itemQtyCount = 0)))
        if (traceCreateTable) {
            TableActionTrace.traceCreateTable(context.applicationContext, name, ssuuid)
        }
        val qrUrl = buildTableQrUrl(ssuuid)
        TableHeader(ssuuid = ssuuid, name = name, qrUrl = qrUrl)
    }

    private fun buildTableQrUrl(ssuuid: String): String {
        val baseUrl = tokenStore.baseUrl ?: "https://pos-sync.example"
        // Trailing slashes are trimmed from the origin, so the path never gets a double slash.
        val originUrl = SyncTokenStore.publicOriginFromSyncBase(baseUrl).trimEnd('/')
        return "$originUrl/table/$ssuuid"
    }

    /** Public QR URL for the given table. */
    fun getTableQrUrl(ssuuid: String): String = buildTableQrUrl(ssuuid)

    /**
     * Fetch full stored sale (open/unpaid) with line items for bill view. Returns null if not found or error.
     * When the tab has a discount_percentage, the lines are discounted by it and the second value is the sum of
     * the discounted line totals; otherwise it is the server `total` when positive, else the sum of line totals.
     */
    suspend fun fetchStoredSaleForBill(ssuuid: String): Pair<List<TableBillLine>, Double>? = withContext(Dispatchers.IO) {
        // A missing sync token and a failed fetch also give null, so callers cannot tell them
        // apart from a tab that was not found.
        try {
            val client = client()
            val data = client.fetchStoredSaleBySsuuid(ssuuid) ?: return@withContext null
            // The percentage is clamped here and again in applyTabPercentToBillLines.
            val discountPct = data.optDouble("discount_percentage", 0.0).coerceIn(0.0, 100.0)
            val raw = parseStoredSaleItems(data)
            // For example, lines of 2×5.00 and 1×3.00 at 10% take 1.00 and 0.30 off, for a total
            // of 11.70. The server total is not used when a tab discount is present.
            val items = if (discountPct > 0.0) applyTabPercentToBillLines(raw, discountPct) else raw
            val total = if (discountPct > 0.0) {
                items.sumOf { it.lineTotal }
            } else {
                val apiTotal = data.optDouble("total", 0.0)
                // A server total of zero or less falls back to the summed line totals.
                if (apiTotal > 0.0) apiTotal else items.sumOf { it.lineTotal }
            }
            items to total
        } catch (e: Exception) {
            Log.e("TableServiceRepository", "fetchStoredSaleForBill failed", e)
            null
        }
    }

    private fun parseStoredSaleItems(data: JSONObject): List<TableBillLine> {
        val items = mutableListOf<TableBillLine>()
        for (item in StoredSaleOpenItems.collectOpenLineObjects(data)) {
            val line = parseLineItem(item) ?: continue
            items.add(line)
        }
        return mergeTableBillLines(items)
    }

    /**
     * Apply the tab-level discount percentage to each line: the discount is the line's gross times the percentage,
     * rounded to cents and capped at the gross.
     */
    private fun applyTabPercentToBillLines(items: List<TableBillLine>, percent: Double): List<TableBillLine> {
        val t = percent.coerceIn(0.0, 100.0) / 100.0
        return items.map { line ->
            val gross = line.unitPrice * line.quantity
            // kotlin.math.round sends halves to the even neighbour. For example, 7.99 at 12.5% is
            // 0.99875, which is 99.875 cents and rounds to 1.00, leaving a line total of 6.99.
            val tabAmt = round(gross * t * 100.0) / 100.0
            // The cap keeps a line total from going below zero.
            val disc = tabAmt.coerceAtMost(gross)
            line.copy(lineTotal = gross - disc, discountAmount = disc)
        }
    }

    /**
     * Group lines by product, variation and unit price (and selections for configured lines). Plain lines in a group
     * are collapsed into one row with summed qty, line total and discount; configured lines keep the first line.
     */
    private fun mergeTableBillLines(items: List<TableBillLine>): List<TableBillLine> {
        // Zero or one line is returned unchanged.
        if (items.size <= 1) return items
        // Configured lines are keyed on the raw selections JSON text. The same selections written
        // in a different order or format form separate groups. groupBy keeps the order in which
        // each key first appears.
        return items.groupBy { line ->
            if (line.configKey.isNotEmpty()) {
                (line.productId ?: line.productName) + "\u0000" +
                    com.veltevel.data.api.TransactionLineFields.variationIdentity(
                        line.variantId, line.variationDesc
                    ) + "\u0000" + line.unitPrice + "\u0000" + line.configKey
            } else {
                Triple(
                    line.productId ?: line.productName,
                    com.veltevel.data.api.TransactionLineFields.variationIdentity(
                        line.variantId, line.variationDesc
                    ),
                    line.unitPrice
                )
            }
        }
            .map { (_, sameSpec) ->
                val r = sameSpec.first()
                if (r.configKey.isNotEmpty()) {
                    r
                } else {
                    r.copy(
                        quantity = sameSpec.sumOf { it.quantity },
                        lineTotal = sameSpec.sumOf { it.lineTotal },
                        discountAmount = sameSpec.sumOf { it.discountAmount }
                    )
                }
            }
    }

    private fun parseLineItem(item: JSONObject?): TableBillLine? {
        if (item == null) return null
        val name = item.optString("product_name", "Item")
        val desc = com.veltevel.data.api.TransactionLineFields.variationLabel(item)
        // A missing quantity, or one below 1, becomes 1.
        val qty = item.optInt("quantity", 1).coerceAtLeast(1)
        val unitPrice = item.optDouble("unit_price", 0.0)
        // The default uses the already-coerced quantity. For example, with no quantity and a unit
        // price of 4.50, the line total is 4.50.
        val lineTotal = item.optDouble("line_total", qty * unitPrice)
        val discountAmount = item.optDouble("discount_amount", 0.0)
        val taxRate = item.optDouble("tax_rate", 0.0)
        // The snake_case key is tried first. A blank value falls through to the camelCase key,
        // then to null.
        val productId = item.optString("product_id", "").takeIf { it.isNotBlank() } ?: item.optString("productId", "").takeIf { it.isNotBlank() }
        val condiments = item.readConfiguratorSelections().map { sel -> sel.displayLabel() }.filter { it.isNotBlank() }
        val configSelArr = item.optJSONArray("configurator_selections")
        // An empty or missing selections array gives an empty key, so the line merges as a plain
        // line.
        val configKey = if (configSelArr != null && configSelArr.length() > 0) configSelArr.toString() else ""
        val variantId = com.veltevel.data.api.TransactionLineFields.variantId(item)
        return TableBillLine(
            productName = name,
            variationDesc = desc,
            variantId = variantId,
            quantity = qty,
            unitPrice = unitPrice,
            lineTotal = lineTotal,
            discountAmount = discountAmount,
            taxRate = taxRate,
            productId = productId,
            condimentNames = condiments,
            configKey = configKey
        )
    }

    /** Void (complete as voided) an open stored sale. Returns true on success, false on any failure. */
    suspend fun voidStoredSale(ssuuid: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Any error, including a missing sync token, is reported as false.
            client().voidStoredSale(ssuuid)
        } catch (_: Throwable) { false }
    }

    /** An open table from the local summary cache; discountPercentage is the tab percentage. */
    data class StoredSaleItem(val ssuuid: String, val name: String, val total: Double, val discountPercentage: Double = 0.0)
    /**
     * One bill line of a stored sale. [productId] is set when the server returns it.
     */
    data class TableBillLine(
        val productName: String,
        val variationDesc: String = "",
        val variantId: String? = null,
        val quantity: Int,
        val unitPrice: Double,
        val lineTotal: Double,
        val discountAmount: Double = 0.0,
        val taxRate: Double = 0.0,
        val productId: String? = null,
        val condimentNames: List<String> = emptyList(),
        /** Raw configurator_selections JSON for identity comparison. Empty means no specs. */
        val configKey: String = ""
    )

    data class TableHeader(
        val ssuuid: String,
        val name: String,
        val qrUrl: String
    )

    data class TableSummarySnapshot(
        val total: Double,
        val itemQtyCount: Int
    )

    /**
     * changesCount counts every change received, including skipped ones and ones that removed a
     * row.
     */
    data class TablesLoadResult(
        val list: List<StoredSaleItem>,
        val changesCount: Int
    )
}
