/*
 * Uploads the till's pending transactions to the sync server in one bulk POST and marks them
 * uploaded locally when the server answers with a 2xx code. uploadPending reads credentials and
 * till settings from the preference stores and loads pending rows from AppDatabase. In Norway
 * venues it holds back sales that have no journal entry. It then builds one JSON payload per
 * remaining transaction and sends them together through postTransactionsBulk. After a successful
 * post it asks the server to mark linked stored sales as paid, and a single mutex keeps runs from
 * overlapping.
 */
package com.veltevel.data.sync

import android.content.Context
import com.veltevel.compliance.ComplianceGate
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.api.postTransactionsBulk
import com.veltevel.data.api.PayLinkSyncDetails
import com.veltevel.data.api.TransactionSyncPayloadBuilder
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.PayLinkTransactionLogger
import com.veltevel.data.log.logConfiguratorInBulkPayload
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opplasting av ventende transaksjoner i én bulk-forespørsel via HazeSyncApiClient —
 * inkluderer pay_link-felter.
 */
object TransactionSyncUploader {
    /**
     * Serialises every call to uploadPending, so two callers cannot read and post the same pending
     * rows before either has marked them uploaded.
     */
    private val uploadMutex = Mutex()

    /**
     * Outcome of one run; the counts cover only transactions actually sent, so deferred Norway
     * sales appear in neither uploadedCount nor failedCount.
     */
    data class UploadBatchResult(
        val uploadedCount: Int,
        val failedCount: Int,
        val allSucceeded: Boolean,
        /** stored_sale_id from each successful sale. */
        val uploadedStoredSaleIds: Set<String> = emptySet()
    )

    suspend fun uploadPending(context: Context): UploadBatchResult = uploadMutex.withLock {
        val appContext = context.applicationContext
        val tokenStore = SyncTokenStore(appContext)
        val tillIdStore = TillIdStore(appContext)
        val tillConfigStore = TillConfigStore(appContext)
        val staffStore = StaffSessionStore(appContext)
        // A missing stored base URL falls back to this default, and the token is looked up for
        // whichever URL is chosen.
        val baseUrl = tokenStore.baseUrl ?: "https://pos-sync.example"
        val token = tokenStore.getTokenOrDefault(baseUrl)
        val tillId = tillIdStore.tillId
        val venueId = tillConfigStore.venueId?.trim()?.ifEmpty { null }
        // Without a token or till id nothing is attempted, and allSucceeded is false, so callers
        // can tell this apart from an empty queue.
        if (token.isNullOrBlank() || tillId.isNullOrBlank()) {
            return@withLock UploadBatchResult(0, 0, false)
        }

        val db = AppDatabase.getInstance(appContext)
        val pending = db.transactionDao().getPendingUpload()
        if (pending.isEmpty()) {
            // An empty queue counts as full success: nothing to send, nothing failed.
            return@withLock UploadBatchResult(0, 0, true)
        }

        // Norway: a sale without an electronic journal entry is held out of this bulk.
        // `none` receipts (no payment) are exempt. Non-Norway behaviour is unchanged.
        val deferredRefs = mutableListOf<String?>()
        // A sale is kept only if its payment method is "none" (any case), or if it has a non-blank
        // clientTxnId whose journal lookup returns a row. A lookup that throws counts as no entry,
        // so the sale is deferred rather than aborting the run.
        val pendingUnderCompliance = if (ComplianceGate.isNorwayVenue(tillConfigStore)) {
            val journalDao = db.electronicJournalDao()
            pending.filter { tx ->
                val keep = if (tx.paymentMethod.equals("none", ignoreCase = true)) true
                else {
                    val ref = tx.clientTxnId.trim().ifEmpty { null }
                    ref != null && runCatching { journalDao.findByClientTxnId(ref) }.getOrNull() != null
                }
                if (!keep) deferredRefs.add(tx.reference)
                keep
            }
        } else pending

        val deferredCount = pending.size - pendingUnderCompliance.size
        // Only the first ten deferred references go into the log line, but the count covers all of
        // them.
        if (deferredRefs.isNotEmpty()) {
            ComponentLogger.log(
                appContext, ComponentLogger.Component.Transactions,
                "transactions/bulk deferring ${deferredRefs.size} unsigned sale(s) awaiting journal: " +
                    deferredRefs.take(10)
            )
        }

        // Reached only when deferral removed every pending row, since an empty queue already
        // returned above; reporting false keeps the caller from treating held-back sales as done.
        if (pendingUnderCompliance.isEmpty()) {
            // Everything pending was deferred — nothing to upload.
            return@withLock UploadBatchResult(0, 0, false)
        }

        // Any deferral makes the final result report allSucceeded=false even after a 2xx response;
        // for example, 5 pending with 2 deferred gives uploadedCount=3, allSucceeded=false.
        val allSucceededRaw = deferredCount == 0

        val withPhone = pendingUnderCompliance.count { !it.customerPhone.isNullOrBlank() }
        ComponentLogger.log(
            appContext,
            ComponentLogger.Component.Transactions,
            "transactions/bulk pending=${pendingUnderCompliance.size} with_phone_number=$withPhone"
        )

        val client = HazeSyncApiClient(
            HazeSyncConfig(baseUrl = baseUrl, accessToken = token, tillId = tillId),
            appContext
        )
        // Cashier name prefers the staff member's trimmed full name, then the till name, then the
        // literal "Till".
        val cashierName = staffStore.fullName?.trim()?.takeIf { it.isNotEmpty() }
            ?: tillConfigStore.tillName?.trim()?.takeIf { it.isNotEmpty() }
            ?: "Till"
        val cashierUserId = staffStore.userId
        val locationId = tillConfigStore.locationId

        // Each transaction is turned into its JSON payload, with diagnostic logging along the way;
        // the map keeps the order of pendingUnderCompliance.
        val payloads = pendingUnderCompliance.map { tx ->
            logConfiguratorInBulkPayload(appContext, tx)
            val json = TransactionSyncPayloadBuilder.build(
                context = appContext,
                txn = tx,
                tillId = tillId,
                venueId = venueId,
                locationId = locationId,
                cashierName = cashierName,
                staffUserId = cashierUserId
            )
            val linkName = "Payment ${tx.reference}"
            // "(none)" replaces blank or absent fields only for logging; the payload itself is not
            // changed.
            val priceLevelName = json.optString("price_level_name", "").ifBlank { "(none)" }
            val lineVariantId = json.optJSONArray("items")?.optJSONObject(0)
                ?.optString("variant_id", "")?.ifBlank { null } ?: "(none)"
            val lineParentId = json.optJSONArray("items")?.optJSONObject(0)
                ?.optString("product_group_id", "")?.ifBlank { null } ?: "(none)"
            val ecomType = json.optString("ecom_type", "").ifBlank { "(none)" }
            val ecomEmail = json.optString("ecom_customer_email", "").ifBlank { "(none)" }
            val linkDetails = PayLinkSyncDetails.fromTransaction(tx, linkName)
            if (linkDetails?.isActive == true) {
                PayLinkTransactionLogger.logUploadPayload(appContext, tx, json)
            }
            // An active pay link whose payload has no ecom_type is logged as a warning, with the
            // first 200 characters of paymentsJson for context.
            if (linkDetails?.isActive == true && ecomType == "(none)") {
                ComponentLogger.log(
                    appContext,
                    ComponentLogger.Component.Transactions,
                    "WARN pay_link payload missing ecom_type ref=${tx.reference} paymentsJson=${tx.paymentsJson?.take(200)}"
                )
            }
            ComponentLogger.log(
                appContext,
                ComponentLogger.Component.Transactions,
                "bulk payload ref=${tx.reference} identity client_txn_id=${json.optString("client_txn_id", "")} " +
                    "uuid=${json.optString("uuid", "")} id=${json.optString("id", "")} " +
                    "transaction_uuid=${json.optString("transaction_uuid", "")} " +
                    "payment_method=${json.optString("payment_method", "")} " +
                    "ecom_type=$ecomType ecom_email=$ecomEmail " +
                    "ecom_description=${json.optString("ecom_description", "").ifBlank { "(none)" }} " +
                    "price_level_name=$priceLevelName cashier=${json.optString("cashier_name", "")} " +
                    "mac=${json.optString("mac_address", "")} user_identifier=${json.optString("user_identifier", "")} " +
                    "line0 variant_id=$lineVariantId product_group_id=$lineParentId"
            )
            json
        }

        // One timestamp is taken before the request and stamped on every row marked uploaded in
        // this batch.
        val fetchedAtMs = System.currentTimeMillis()
        // The serialised body is logged, then passed to postTransactionsBulk together with the
        // payload list.
        val bulkBody = JSONObject().apply {
            put("transactions", JSONArray().apply { payloads.forEach { put(it) } })
        }
        val bulkBodyString = bulkBody.toString()
        PayLinkTransactionLogger.logBulkHttpBody(appContext, bulkBodyString)

        try {
            val result = postTransactionsBulk(
                client,
                payloads,
                bulkBodyString
            )
            // Any 2xx marks every sent row uploaded, whatever the server's inserted and skipped
            // counts are.
            if (result.httpCode in 200..299) {
                val uploadedStoredSaleIds = mutableSetOf<String>()
                for (tx in pendingUnderCompliance) {
                    db.transactionDao().markAsUploaded(tx.id, fetchedAtMs)
                    // Blank stored sale ids are ignored. Non-blank ids are collected for the
                    // result even for "none" sales, which just skip the paid update.
                    tx.storedSaleId?.takeIf { it.isNotBlank() }?.let { saleId ->
                        uploadedStoredSaleIds += saleId
                        // `none` has no payment, so its stored sale is not marked paid.
                        if (tx.paymentMethod != "none") {
                            // A failed stored-sale update is swallowed, so it does not undo the
                            // upload or change the result.
                            try {
                                client.updateStoredSale(
                                    saleId,
                                    JSONObject().apply { put("status", "paid") }
                                )
                            } catch (_: Exception) {
                            }
                        }
                    }
                }
                ComponentLogger.log(
                    appContext,
                    ComponentLogger.Component.Transactions,
                    "transactions/bulk OK count=${pendingUnderCompliance.size} inserted=${result.insertedCount} " +
                        "skipped=${result.skippedCount} storedSales=${uploadedStoredSaleIds.size}"
                )
                // The bulk response is logged once per pay_link transaction (any case), each with
                // its own reference.
                for (tx in pendingUnderCompliance.filter {
                    it.paymentMethod.equals("pay_link", ignoreCase = true)
                }) {
                    PayLinkTransactionLogger.logBulkResponse(
                        appContext, result.httpCode, result.bodySnippet, tx.reference
                    )
                }
                return@withLock UploadBatchResult(
                    uploadedCount = pendingUnderCompliance.size,
                    failedCount = 0,
                    allSucceeded = allSucceededRaw,
                    uploadedStoredSaleIds = uploadedStoredSaleIds
                )
            }
            ComponentLogger.log(
                appContext,
                ComponentLogger.Component.Transactions,
                "transactions/bulk failed http=${result.httpCode} ${result.bodySnippet}"
            )
            // On a non-2xx code no row is marked uploaded, so all sent transactions stay pending
            // and count as failed.
            return@withLock UploadBatchResult(0, pendingUnderCompliance.size, false)
        } catch (e: Exception) {
            ComponentLogger.log(
                appContext,
                ComponentLogger.Component.Transactions,
                "transactions/bulk exception ${e.message}",
                e
            )
            // An exception from the request or the marking loop is logged and reported as a
            // whole-batch failure.
            return@withLock UploadBatchResult(0, pendingUnderCompliance.size, false)
        }
    }
}
