/*
 * Works through the queue of pending kitchen print jobs stored in the local database, as a
 * WorkManager background task. Each job's station id is checked, its JSON lines are parsed, and a
 * printer is resolved for the station through the venue's cached printer config. The job is then
 * either POSTed as a JSON order to a receive-order endpoint with a Bearer token and retries, or
 * printed as a ticket on a USB or TCP printer, whose callback is awaited before the next job
 * starts. Job rows are marked printed, marked failed or deleted through the DAO, and any failure
 * makes the run return retry. The companion's enqueue appends each request to one uniquely named
 * chain, so runs happen one after another.
 */
package com.veltevel.data.sync

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.PendingKitchenPrint
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.network.SharedHttpClient
import com.veltevel.data.prefs.PrinterOverrideStore
import com.veltevel.data.prefs.PrintersCacheStore
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.localapi.SyncCommandPoller
import com.veltevel.print.DispensePrinterResolver
import com.veltevel.print.KitchenTicketPrinter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class KitchenPrintWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Content type used for the order POST body built in postOrderScreenCard.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Runs on the IO dispatcher because the loop blocks its thread: synchronous HTTP calls,
     * Thread.sleep between retries, runBlocking DAO calls and a latch wait of up to 45 seconds per
     * job.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val tillConfigStore = TillConfigStore(applicationContext)
        val venueId = tillConfigStore.venueId
        // The printer resolver and printer cache are both keyed by venueId, so without it no job
        // can be routed. Returning success means there is no retry, and the jobs stay as they are
        // until a later enqueue.
        if (venueId.isNullOrBlank()) {
            ComponentLogger.log(applicationContext, ComponentLogger.Component.KitchenPrint, "doWork: no venue_id, skipping")
            return@withContext Result.success()
        }

        val db = AppDatabase.getInstance(applicationContext)
        // Jobs are handled in list order, one at a time, so a slow printer delays every job after
        // it.
        val pending = db.pendingKitchenPrintDao().getPending()
        if (pending.isEmpty()) {
            ComponentLogger.log(applicationContext, ComponentLogger.Component.KitchenPrint, "doWork: no pending print jobs")
            return@withContext Result.success()
        }

        ComponentLogger.log(applicationContext, ComponentLogger.Component.KitchenPrint, "doWork: processing ${pending.size} pending print job(s)")

        (applicationContext as? Application)?.let { SyncCommandPoller.ensureRunning(it) }

        val printersCacheStore = PrintersCacheStore(applicationContext)
        val printerOverrideStore = PrinterOverrideStore(applicationContext)
        val resolver = DispensePrinterResolver(tillConfigStore, printersCacheStore, printerOverrideStore)

        // Set by any invalid station, failed cloud send, missing printer address, print error or
        // callback timeout. It decides between retry and success at the end.
        var anyFailed = false
        for (job in pending) {
            // Trims the id and rejects blank values and the literal text "null" in any case. For
            // example, " NULL " becomes null and the job is marked failed, while " 12 " becomes
            // "12".
            val stationId = job.printerStationId.trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            if (stationId == null) {
                runBlocking { db.pendingKitchenPrintDao().markFailed(job.id, "Invalid station (null or blank)") }
                ComponentLogger.log(applicationContext, ComponentLogger.Component.KitchenPrint, "doWork: invalid station (null/blank), marking failed job id=${job.id}")
                anyFailed = true
                continue
            }

            val lines = parseLines(job.linesJson)
            // An empty list means the JSON held no usable objects or failed to parse. The job is
            // deleted instead of failed, so it never reaches a printer and does not set anyFailed.
            if (lines.isEmpty()) {
                db.pendingKitchenPrintDao().delete(job.id)
                continue
            }

            val resolvedPrinterId = resolver.resolvePrinterId(stationId, venueId)
            // Metadata is looked up only when an id was resolved. Both values feed only the log
            // fields and the route check below.
            val printerMeta = resolvedPrinterId?.let { printersCacheStore.getPrinterMeta(venueId, it) }
            // Log label that separates a missing printer id, missing metadata and a blank
            // connection type from a real type.
            val connectionTypeLog = when {
                resolvedPrinterId.isNullOrBlank() -> "no_printer_id"
                printerMeta == null -> "no_meta"
                printerMeta.connectionType.isNullOrBlank() -> "(blank)"
                else -> printerMeta.connectionType ?: ""
            }
            // When the cached config says this printer takes received orders, the job goes only to
            // the cloud endpoint. No USB or TCP print is attempted for it.
            val useOrderScreenOnlyPath = !resolvedPrinterId.isNullOrBlank() &&
                printersCacheStore.shouldPostReceiveOrder(venueId, resolvedPrinterId)
            ComponentLogger.log(
                applicationContext,
                ComponentLogger.Component.KitchenPrint,
                "doWork: printer_route job id=${job.id} station=$stationId printerId=${resolvedPrinterId ?: "null"} " +
                    "connection_type=$connectionTypeLog printerName=${printerMeta?.name ?: ""} " +
                    "orderScreenPath=$useOrderScreenOnlyPath"
            )

            if (useOrderScreenOnlyPath) {
                ComponentLogger.log(
                    applicationContext,
                    ComponentLogger.Component.CloudPrint,
                    "cloud_print: sending order only (no TCP) job id=${job.id} station=$stationId " +
                        "printerId=$resolvedPrinterId connection_type=$connectionTypeLog " +
                        "printerName=${printerMeta?.name} orderNumber=${job.orderNumber} lineCount=${lines.size}"
                )
                // Blocks for up to three HTTP attempts with backoff. Only httpSuccess decides
                // whether the row is marked printed or failed.
                val cloudResult = postOrderScreenCard(job, lines)
                logCloudOrderSaleSummary(cloudResult, job, stationId, resolvedPrinterId)
                if (cloudResult.httpSuccess) {
                    runBlocking { db.pendingKitchenPrintDao().markPrinted(job.id) }
                    ComponentLogger.log(applicationContext, ComponentLogger.Component.KitchenPrint, "doWork: cloud order job id=${job.id} station=$stationId lines=${lines.size}")
                } else {
                    anyFailed = true
                    runBlocking { db.pendingKitchenPrintDao().markFailed(job.id, "Cloud order send failed") }
                    ComponentLogger.log(applicationContext, ComponentLogger.Component.KitchenPrint, "doWork: cloud order failed job id=${job.id} station=$stationId")
                }
                continue
            }

            // Gives the host and port for the station. When it is null the row is left unchanged
            // and only anyFailed is set, so the job stays in the queue for the retried run.
            val target = resolver.resolve(stationId, venueId)
            if (target == null) {
                Log.w(TAG, "doWork: no printer for station=$stationId")
                ComponentLogger.log(applicationContext, ComponentLogger.Component.KitchenPrint, "doWork: no printer address for station=$stationId job id=${job.id} printerId=${resolvedPrinterId ?: "null"} connection_type=$connectionTypeLog printerName=${printerMeta?.name ?: ""}")
                anyFailed = true
                continue
            }

            // The label is for logs only; USB versus TCP is decided from the host string.
            val printerTypeForLog = if (PrintersCacheStore.isUsbAddress(target.host)) "USB" else "TCP"
            ComponentLogger.log(applicationContext, ComponentLogger.Component.KitchenPrint, "doWork: $printerTypeForLog path job id=${job.id} station=$stationId printerId=${resolvedPrinterId ?: "null"} host=${target.host} connection_type=$connectionTypeLog printerName=${printerMeta?.name ?: ""}")

            // The flag and latch turn the callback-based printKitchenTicket into a blocking call,
            // so the loop waits for each ticket before moving on.
            val success = AtomicBoolean(false)
            val latch = CountDownLatch(1)
            val printer = KitchenTicketPrinter(
                target.host,
                target.port,
                context = applicationContext,
                printerId = resolvedPrinterId,
                tillConfigStore = tillConfigStore
            )
            val kitchenLines = lines.map { it.toKitchenLine() }
            printer.printKitchenTicket(
                kitchenLines,
                job.tableName,
                job.orderNumber,
                job.tillName
            ) { ok, error ->
                success.set(ok)
                // The callback updates the job row itself. The loop only reads the flag
                // afterwards.
                if (ok) {
                    runBlocking { db.pendingKitchenPrintDao().markPrinted(job.id) }
                    ComponentLogger.log(applicationContext, ComponentLogger.Component.KitchenPrint, "doWork: $printerTypeForLog print success job id=${job.id} host=${target.host} connection_type=$connectionTypeLog lines=${lines.size}")
                } else {
                    anyFailed = true
                    runBlocking { db.pendingKitchenPrintDao().markFailed(job.id, error ?: "Print failed") }
                    ComponentLogger.log(applicationContext, ComponentLogger.Component.KitchenPrint, "doWork: $printerTypeForLog print error job id=${job.id} host=${target.host} connection_type=$connectionTypeLog error=$error", RuntimeException(error))
                }
                latch.countDown()
            }
            // Waits up to 45 seconds for the callback. On timeout the row is not touched here, and
            // the callback may still mark it later, after this run has moved on.
            val completed = latch.await(45, TimeUnit.SECONDS)
            if (!completed) {
                anyFailed = true
                ComponentLogger.log(applicationContext, ComponentLogger.Component.KitchenPrint, "doWork: print callback timeout job id=${job.id} station=$stationId host=${target.host} (>45s)")
            } else if (!success.get()) {
                anyFailed = true
            }
        }

        // Retry when any job failed or timed out. Success also covers runs where every job was
        // printed or deleted for having no lines.
        if (anyFailed) Result.retry() else Result.success()
    }

    /**
     * Parses the stored lines. Non-object elements are skipped, and any parse error returns an
     * empty list, which makes the caller delete the job. For example,
     * [{"productName":"Soup","quantity":2},5] gives one line with quantity 2, variation "",
     * unitPrice null and indentLevel 0.
     */
    private fun parseLines(linesJson: String): List<QueuedKitchenLine> {
        return try {
            val arr = JSONArray(linesJson)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Condiment entries that are blank or missing are dropped, so ["No salt",""]
                // becomes ["No salt"].
                val condimentArr = o.optJSONArray("condimentLines")
                val condiments = if (condimentArr != null) {
                    (0 until condimentArr.length()).mapNotNull { j ->
                        condimentArr.optString(j, "").takeIf { it.isNotBlank() }
                    }
                } else emptyList()
                // A blank productId becomes null and quantity defaults to 1. A missing, negative
                // or infinite unitPrice becomes null. indentLevel is clamped to 0..2, so 5 becomes
                // 2 and -1 becomes 0.
                QueuedKitchenLine(
                    productId = o.optString("productId", "").takeIf { it.isNotBlank() },
                    productName = o.optString("productName", ""),
                    variation = o.optString("variationDesc", ""),
                    quantity = o.optInt("quantity", 1),
                    unitPrice = o.optDouble("unitPrice", Double.NaN).takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 },
                    sectionHeader = o.optString("sectionHeader", "").takeIf { it.isNotBlank() },
                    condimentLines = condiments,
                    indentLevel = o.optInt("indentLevel", 0).coerceIn(0, 2)
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Result of one cloud send, used only for the summary log line. skipReason is "no_bearer" or
     * "fatal:…" when no normal send loop finished, and null otherwise. lastHttpCode holds the last
     * attempt's status, or null if that attempt threw.
     */
    private data class CloudOrderPostOutcome(
        val httpSuccess: Boolean,
        val postUrl: String,
        val orderNumber: String,
        val itemsSummary: String,
        val authSource: String,
        val bearerFingerprint: String,
        val lastHttpCode: Int?,
        val skipReason: String?
    )

    /**
     * Builds a one-line item list for logs. For example, Burger with variation Large, quantity 2
     * and condiment "No onion" gives "2× Burger (Large) [No onion]". Quantities below 1 show as 1,
     * parts are joined with "; ", and a 700-character result is cut to 599 characters plus "…",
     * which is 600 in total.
     */
    private fun formatItemsForCloudLog(lines: List<QueuedKitchenLine>, maxLen: Int = 600): String {
        if (lines.isEmpty()) {
            return "(no lines)"
        }
        val parts = lines.map { line ->
            val nameVar = if (line.variation.isBlank()) {
                line.productName
            } else {
                "${line.productName} (${line.variation})"
            }
            val q = line.quantity.coerceAtLeast(1)
            val sanitized = nameVar.replace('\n', ' ').trim()
            "${q}× $sanitized" + if (line.condimentLines.isNotEmpty()) " [${line.condimentLines.joinToString(", ") { it.replace('\n', ' ').trim() }}]" else ""
        }
        val whole = parts.joinToString(separator = "; ")
        return if (whole.length > maxLen) whole.take(maxLen - 1) + "…" else whole
    }

    /**
     * Logs the first 8 bytes of the SHA-256 digest as 16 hex digits, plus the length, so two
     * tokens can be told apart without the token text going into the log.
     */
    private fun bearerAuditFingerprint(bearer: String): String =
        try {
            val dig = MessageDigest.getInstance("SHA-256").digest(bearer.toByteArray(Charsets.UTF_8))
            val h = dig.take(8).joinToString("") { "%02x".format(it) }
            "sha256:$h… len=${bearer.length}"
        } catch (_: Exception) {
            "unavailable len=${bearer.length}"
        }

    /**
     * The kept prefix is one character shorter than max, so the result including "…" is exactly
     * max characters long.
     */
    private fun ellipsizeUrlForLog(url: String, max: Int = 2000): String =
        if (url.length <= max) url else url.take(max - 1) + "…"

    /** Logs one summary line per cloud order-sale attempt, including the post URL. */
    private fun logCloudOrderSaleSummary(
        outcome: CloudOrderPostOutcome,
        job: PendingKitchenPrint,
        stationId: String,
        printerId: String?
    ) {
        // Newlines are replaced so the table name cannot break the single-line log entry.
        val tb = job.tableName?.replace('\n', ' ')?.trim().orEmpty()
        val skip = outcome.skipReason?.let { " skip_reason=$it" }.orEmpty()
        val last = outcome.lastHttpCode?.let { " last_http=$it" }.orEmpty()
        ComponentLogger.log(
            applicationContext,
            ComponentLogger.Component.CloudPrint,
            "cloud_order_sale orderNumber=${outcome.orderNumber} table=$tb station=$stationId " +
                "printerId=${printerId ?: ""} sent=${outcome.httpSuccess} post_url=${ellipsizeUrlForLog(outcome.postUrl)} " +
                "auth_source=${outcome.authSource} bearer_fp=${outcome.bearerFingerprint}$last$skip " +
                "items=${outcome.itemsSummary}"
        )
    }

    /** Order screen only: POSTs the order with a Bearer token, up to three attempts with backoff. */
    private fun postOrderScreenCard(job: PendingKitchenPrint, lines: List<QueuedKitchenLine>): CloudOrderPostOutcome {
        // Built before the try so that both the normal outcome and the fatal outcome can carry it.
        val itemsSummary = formatItemsForCloudLog(lines)
        // Order number used only in skip and fatal outcomes. A real send uses the timestamp
        // fallback built below instead.
        val orderNumberForAudit = job.orderNumber?.takeIf { it.isNotBlank() } ?: "TXN-pending"
        return try {
            val syncTokenStore = SyncTokenStore(applicationContext)
            val tillConfigStore = TillConfigStore(applicationContext)
            // Falls back to a default base URL when none is stored.
            val baseUrl = syncTokenStore.baseUrl ?: "https://pos.example"
            val postUrl = tillConfigStore.resolveReceiveOrderPostUrl(baseUrl, "example")
            // A configured API key overrides the sync token. authSource records which of the two
            // was used, or "none".
            val apiKeyOverride = tillConfigStore.receiveOrderApiKey?.trim()?.takeIf { it.isNotBlank() }
            val bearer = apiKeyOverride ?: syncTokenStore.getBearerForSyncApiAndFunctions()
            val authSource = when {
                bearer.isNullOrBlank() -> "none"
                apiKeyOverride != null && bearer == apiKeyOverride -> "config_api_key_override"
                else -> "manager_sync_token"
            }
            val bearerAudit = if (!bearer.isNullOrBlank()) bearerAuditFingerprint(bearer) else "n/a"
            // With no token no request is made. The caller logs the outcome and marks the job
            // failed.
            if (bearer.isNullOrBlank()) {
                ComponentLogger.log(
                    applicationContext,
                    ComponentLogger.Component.CloudPrint,
                    "cloud_print: skip send_order reason=no_sync_token"
                )
                return CloudOrderPostOutcome(
                    httpSuccess = false,
                    postUrl = postUrl,
                    orderNumber = orderNumberForAudit,
                    itemsSummary = itemsSummary,
                    authSource = authSource,
                    bearerFingerprint = bearerAudit,
                    lastHttpCode = null,
                    skipReason = "no_bearer"
                )
            }
            // Each item's name carries the variation in parentheses. productId and unitPrice are
            // added only when present, and condiments are sent as itemNotes.
            val items = JSONArray()
            for (line in lines) {
                val name = if (line.variation.isBlank()) line.productName else "${line.productName} (${line.variation})"
                val item = JSONObject()
                line.productId?.let { item.put("productId", it) }
                item.put("productName", name)
                item.put("quantity", line.quantity)
                line.unitPrice?.let { item.put("unitPrice", it) }
                if (line.condimentLines.isNotEmpty()) {
                    val notesArr = JSONArray()
                    for (note in line.condimentLines) notesArr.put(note)
                    item.put("itemNotes", notesArr)
                }
                items.put(item)
            }
            // A missing price counts as 0. For example, 2 × 3.50 plus 1 × no price gives 7.0, and
            // a total of 0 is left out of the JSON.
            val totalAmount = lines.sumOf { (it.unitPrice ?: 0.0) * it.quantity }
            val tillName = job.tillName?.takeIf { it.isNotBlank() } ?: "Till"
            val orderJson = JSONObject()
            orderJson.put("tillName", tillName)
            TillIdStore(applicationContext).tillId?.takeIf { it.isNotBlank() }?.let { orderJson.put("tillId", it) }
            job.tableName?.takeIf { it.isNotBlank() }?.let { orderJson.put("tableName", it) }
            // Fixed once before the retry loop, so every attempt sends the same orderNumber and
            // orderDateTime.
            val orderNum = job.orderNumber?.takeIf { it.isNotBlank() } ?: "TXN-${System.currentTimeMillis()}"
            orderJson.put("orderNumber", orderNum)
            orderJson.put("orderDateTime", Instant.now().toString())
            if (totalAmount > 0.0) orderJson.put("totalAmount", totalAmount)
            orderJson.put("items", items)
            var httpSuccess = false
            var lastHttpCode: Int? = null
            val maxRetries = 3
            var delayMs = 500L
            // Up to three attempts, sleeping 500 ms and then 1000 ms between them, with no sleep
            // after the last. return@repeat only ends the current iteration, so the httpSuccess
            // check at the top skips the later ones.
            repeat(maxRetries) { attempt ->
                // Stop sending once an attempt has succeeded.
                if (httpSuccess) return@repeat
                try {
                    val req = Request.Builder()
                        .url(postUrl)
                        .addHeader("Authorization", "Bearer $bearer")
                        .addHeader("Content-Type", "application/json")
                        .post(orderJson.toString().toRequestBody(jsonMedia))
                        .build()
                    // use closes the response on every path, including the early return after
                    // success.
                    SharedHttpClient.instance.newCall(req).execute().use { response ->
                        lastHttpCode = response.code
                        if (response.isSuccessful) {
                            httpSuccess = true
                            ComponentLogger.log(
                                applicationContext,
                                ComponentLogger.Component.CloudPrint,
                                "cloud_print: order sent orderNumber=${orderJson.optString("orderNumber")} http=${response.code}"
                            )
                            return@repeat
                        }
                        // The body is read only on non-2xx responses, and up to 600 characters of
                        // it are logged.
                        val bodyStr = response.body?.string() ?: ""
                        ComponentLogger.log(
                            applicationContext,
                            ComponentLogger.Component.CloudPrint,
                            "cloud_print: send_order attempt=${attempt + 1} http=${response.code} body=${bodyStr.take(600)}"
                        )
                    }
                } catch (e: Exception) {
                    ComponentLogger.log(
                        applicationContext,
                        ComponentLogger.Component.CloudPrint,
                        "cloud_print: send_order attempt=${attempt + 1} error=${e.message}"
                    )
                    // Cleared so that lastHttpCode reflects the last attempt rather than an
                    // earlier response.
                    lastHttpCode = null
                }
                // Thread.sleep blocks this IO thread. The worker is not suspended during the
                // backoff.
                if (!httpSuccess && attempt < maxRetries - 1) {
                    Thread.sleep(delayMs)
                    delayMs *= 2
                }
            }
            if (!httpSuccess) {
                ComponentLogger.log(
                    applicationContext,
                    ComponentLogger.Component.CloudPrint,
                    "cloud_print: order send failed orderNumber=${orderJson.optString("orderNumber")} after_retries"
                )
            }
            CloudOrderPostOutcome(
                httpSuccess = httpSuccess,
                postUrl = postUrl,
                orderNumber = orderJson.optString("orderNumber", orderNumberForAudit),
                itemsSummary = itemsSummary,
                authSource = authSource,
                bearerFingerprint = bearerAudit,
                lastHttpCode = lastHttpCode,
                skipReason = null
            )
        } catch (e: Exception) {
            // The try block's URL and auth values are out of scope here, so they are read again
            // from the stores to fill the outcome.
            ComponentLogger.log(
                applicationContext,
                ComponentLogger.Component.CloudPrint,
                "cloud_print: send_order fatal_error ${e.message}"
            )
            val syncTokenStore = SyncTokenStore(applicationContext)
            val tillConfigStore = TillConfigStore(applicationContext)
            val baseUrl = syncTokenStore.baseUrl ?: "https://pos.example"
            val postUrl = tillConfigStore.resolveReceiveOrderPostUrl(baseUrl, "example")
            val apiKeyOverride = tillConfigStore.receiveOrderApiKey?.trim()?.takeIf { it.isNotBlank() }
            val bearer = apiKeyOverride ?: syncTokenStore.getBearerForSyncApiAndFunctions()
            val authSource = when {
                bearer.isNullOrBlank() -> "none"
                apiKeyOverride != null && bearer == apiKeyOverride -> "config_api_key_override"
                else -> "manager_sync_token"
            }
            CloudOrderPostOutcome(
                httpSuccess = false,
                postUrl = postUrl,
                orderNumber = orderNumberForAudit,
                itemsSummary = itemsSummary,
                authSource = authSource,
                bearerFingerprint = if (!bearer.isNullOrBlank()) bearerAuditFingerprint(bearer) else "n/a",
                lastHttpCode = null,
                skipReason = "fatal:${e.message?.take(80)}"
            )
        }
    }

    /**
     * One parsed ticket line. productId and unitPrice are used only by the cloud POST, and
     * sectionHeader and indentLevel only by the printed ticket.
     */
    internal data class QueuedKitchenLine(
        val productId: String?,
        val productName: String,
        val variation: String,
        val quantity: Int,
        val unitPrice: Double?,
        val sectionHeader: String?,
        val condimentLines: List<String>,
        val indentLevel: Int = 0
    ) {
        /**
         * Drops productId and unitPrice, which the printer line type does not take.
         */
        fun toKitchenLine(): KitchenTicketPrinter.KitchenLine = KitchenTicketPrinter.KitchenLine(
            productName,
            variation,
            quantity,
            sectionHeader,
            condimentLines,
            indentLevel
        )
    }

    companion object {
        private const val TAG = "KitchenPrintWorker"
        private const val UNIQUE_WORK_NAME = "kitchen_print_jobs"

        /**
         * APPEND puts the new request behind any unfinished work with the same name, so runs never
         * overlap. Any exception while scheduling is logged and swallowed, so callers are not
         * interrupted.
         */
        fun enqueue(context: Context) {
            try {
                ComponentLogger.log(context, ComponentLogger.Component.KitchenPrint, "enqueue: scheduling kitchen print worker")
                val request = OneTimeWorkRequest.Builder(KitchenPrintWorker::class.java).build()
                WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.APPEND, request)
            } catch (e: Exception) {
                Log.e("KitchenPrintWorker", "enqueue failed", e)
                ComponentLogger.log(context, ComponentLogger.Component.KitchenPrint, "enqueue failed", e)
            }
        }
    }
}
