/*
 * Converts one stored Transaction into the JSONObject used for sync. build parses the stored item
 * lines into enriched line objects and derives totals and the discount sum from them. It then
 * resolves identity, cashier, staff and price level, and adds each optional field only when it has
 * a non-blank value. Split payments, voucher lines, pay link fields and journal audit fields are
 * merged in that order at the end. Malformed item or payment JSON is swallowed, so a payload is
 * still returned, with the affected parts empty or left out.
 */
package com.veltevel.data.api

import android.content.Context
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Transaction
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.repositories.ProductRepository
import com.veltevel.data.sync.LocationResolutionContext
import com.veltevel.data.sync.ProductLocationResolver
import com.veltevel.ui.TaxInclusive
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object TransactionSyncPayloadBuilder {

    /**
     * Accepts either a JSON array, reading transaction_id from its first element, or a single
     * object; blank input, an empty array, a non-object first element, a missing key or a parse
     * failure all give an empty string, which build treats as absent.
     */
    private fun extractKineticTxnId(paymentsJson: String?): String {
        if (paymentsJson.isNullOrBlank()) return ""
        return try {
            val t = paymentsJson.trim()
            if (t.startsWith("[")) {
                val a = JSONArray(t)
                if (a.length() > 0) a.optJSONObject(0)?.optString("transaction_id", "") ?: "" else ""
            } else {
                JSONObject(t).optString("transaction_id", "")
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Matching is case-sensitive, unlike the two mappers below; any other value, such as "refund"
     * or "Return", goes out as "sale".
     */
    private fun mapTransactionType(transactionType: String): String = when (transactionType) {
        "return" -> "return"
        "cancelled" -> "cancelled"
        "no_sale" -> "no_sale"
        else -> "sale"
    }

    /**
     * Matching ignores case, so "CASH" becomes "cash"; unlisted methods, including "split", are
     * sent as "other".
     */
    private fun mapPaymentMethod(paymentMethod: String): String = when (paymentMethod.lowercase()) {
        "cash" -> "cash"
        "card" -> "card"
        "vipps" -> "vipps"
        "weblink" -> "weblink"
        "none" -> "none"
        else -> "other"
    }

    /**
     * "cancelled" folds into "voided", and an unknown status is sent as "approved" rather than
     * rejected.
     */
    private fun mapStatus(status: String): String = when (status.lowercase()) {
        "approved" -> "approved"
        "voided", "cancelled" -> "voided"
        "declined" -> "declined"
        "pending" -> "pending"
        else -> "approved"
    }

    /** Client txn id, else the reference, else a random UUID. */
    private fun resolveTxnUuid(txn: Transaction): String = txn.clientTxnId.trim().takeIf { it.isNotEmpty() }
        ?: txn.reference.trim().takeIf { it.isNotEmpty() }
        ?: UUID.randomUUID().toString()

    /** Sets every transaction-id key to the same uuid. */
    private fun putTransactionIdentity(json: JSONObject, uuid: String) {
        // All four keys always carry the same value.
        json.put("client_txn_id", uuid)
        json.put("uuid", uuid)
        json.put("id", uuid)
        json.put("transaction_uuid", uuid)
    }

    /**
     * Builds the sync payload JSONObject (snake_case keys: e.g. till_id, venue_id, location_id,
     * payment_method, etc.).
     *
     * Item lines are enriched via [TransactionLinePayload.fromStoredLine].
     */
    suspend fun build(
        context: Context,
        txn: Transaction,
        tillId: String,
        venueId: String?,
        locationId: String?,
        cashierName: String,
        staffUserId: String?,
    ): JSONObject {
        // The store, repository and location context are created fresh on every call; the store
        // also feeds the cashier fallback and the price-level lookup.
        val store = TillConfigStore(context)
        val repo = ProductRepository(AppDatabase.getInstance(context))
        val locationCtx = ProductLocationResolver.contextFrom(store)
        // Enrichment comes first because totals and discount_total are computed from the enriched
        // array, not from the raw itemsJson.
        val enrichedItems = enrichItems(txn.itemsJson, repo, locationCtx)
        val kineticTxnId = extractKineticTxnId(txn.paymentsJson)
        // Totals from the enriched lines; the stored totals when there are no lines or for tab settlements.
        val (subtotal, taxTotal, total) = if (enrichedItems.length() == 0 || txn.transactionKind == "tab_settlement") {
            Triple(txn.subtotal, txn.taxTotal, txn.total)
        } else {
            // The returned triple is destructured in the order subtotal, tax total, total.
            TaxInclusive.totalsFromItemsJsonArray(enrichedItems)
        }
        // Discounts are summed from the enriched lines even for tab settlements, whose other
        // totals come from the stored row.
        val discountTotal = sumDiscountTotal(enrichedItems)
        // Fallback order is the trimmed cashierName, then the trimmed till name, then the literal
        // "Till"; a cashierName of "  " with a null till name gives "Till".
        val effectiveCashier = cashierName.trim().takeIf { it.isNotEmpty() }
            ?: (store.tillName?.trim()?.takeIf { it.isNotEmpty() } ?: "Till")
        // When both clientTxnId and reference are blank, the uuid is random, so building the same
        // transaction twice gives two different identities.
        val txnUuid = resolveTxnUuid(txn)
        // The argument wins over the id stored on the transaction; a blank value in either counts
        // as missing, leaving sid null.
        val sid = staffUserId?.takeIf { it.isNotBlank() } ?: txn.staffUserId?.takeIf { it.isNotBlank() }
        // The description passed is "Payment " followed by the transaction reference.
        val payLink = PayLinkSyncDetails.fromTransaction(txn, "Payment ${txn.reference}")

        return JSONObject().apply {
            put("till_id", tillId)
            // Blank venue and location ids are left out entirely rather than sent as empty
            // strings.
            venueId?.takeIf { it.isNotBlank() }?.let { put("venue_id", it) }
            locationId?.takeIf { it.isNotBlank() }?.let { put("location_id", it) }
            putTransactionIdentity(this, txnUuid)
            put("reference", txn.reference)
            put("transaction_type", mapTransactionType(txn.transactionType))
            put("items", enrichedItems)
            put("subtotal", subtotal)
            put("tax_total", taxTotal)
            put("discount_total", discountTotal)
            // The tip is always sent as 0, whatever the transaction holds.
            put("tip_amount", 0)
            put("total", total)
            put("payment_method", mapPaymentMethod(txn.paymentMethod))
            put("status", mapStatus(txn.status))
            put("cashier_name", effectiveCashier)

            if (kineticTxnId.isNotBlank()) {
                put("kinetic_txn_id", kineticTxnId)
            }
            // Because of the blank check, orEmpty here never produces an empty string.
            if (!txn.hansDigest.isNullOrBlank()) {
                put("hans_digest", txn.hansDigest.orEmpty())
            }
            txn.memberId?.takeIf { it.isNotBlank() }?.let { put("member_id", it) }
            txn.memberNumber?.takeIf { it.isNotBlank() }?.let { put("member_number", it) }

            // May query the database; the same name goes out under two keys, and the id only when
            // the venue has a level of that name with a non-blank id.
            val effectivePriceLevel = resolvePriceLevel(txn, repo, store)
            if (effectivePriceLevel != null) {
                put("price_level_name", effectivePriceLevel.name)
                put("price_level", effectivePriceLevel.name)
                effectivePriceLevel.id?.takeIf { it.isNotBlank() }?.let { put("price_level_id", it) }
            }

            // Optional fields (only when available)
            txn.customerPhone?.takeIf { it.isNotBlank() }?.let { put("phone_number", it) }
            // The LAN address is added only when one is found and non-empty, while mac_address
            // below is put with no blank check.
            com.veltevel.localapi.TillLocalApiController.guessLanIpv4()?.trim()?.takeIf { it.isNotEmpty() }?.let { put("ip_address", it) }
            put("mac_address", DeviceNetworkIdentity.resolveMacAddress(context))

            // Staff user goes out as both `user_id` and `user_identifier`; without one, the till id
            // is sent as `user_identifier`.
            sid?.let {
                // JSONObject.put returns the object, so let never yields null here and the run
                // branch runs only when sid is null.
                put("user_id", it)
                put("user_identifier", it)
            } ?: run {
                // With neither a staff id nor a non-blank till id, user_identifier is omitted.
                tillId.takeIf { it.isNotBlank() }?.let { put("user_identifier", it) }
            }

            txn.saleUuid?.takeIf { it.isNotBlank() }?.let { put("sale_uuid", it) }
            txn.parentSaleUuid?.takeIf { it.isNotBlank() }?.let { put("parent_sale_uuid", it) }
            txn.storedSaleId?.takeIf { it.isNotBlank() }?.let { put("stored_sale_id", it) }
            txn.transactionKind.takeIf { it.isNotBlank() }?.let { put("transaction_kind", it) }
            txn.transactionDescription?.trim()?.takeIf { it.isNotBlank() }?.let { put("transaction_description", it) }

            // ---- Split payments: per-method breakdown, only attached for split tenders.
            if (txn.paymentMethod == "split" && !txn.paymentsJson.isNullOrBlank()) {
                // A payments value that is a JSON object or invalid text throws and is omitted, as
                // is an empty array; the same paymentsJson was already read for kinetic_txn_id.
                try {
                    val paymentsArr = JSONArray(txn.paymentsJson)
                    if (paymentsArr.length() > 0) put("payments", paymentsArr)
                } catch (_: Exception) {
                    // Leave payments out if paymentsJson is not valid JSON.
                }
            }

            // Each voucher array is added only when the parser returns a non-null array.
            com.veltevel.data.vouchers.VoucherTxnLines.parseJsonArrayOrNull(txn.discountLinesJson)?.let { put("discount_lines", it) }
            com.veltevel.data.vouchers.VoucherTxnLines.parseJsonArrayOrNull(txn.tenderLinesJson)?.let { put("tender_lines", it) }

            // ---- PayLink / Ecom fields from the local transaction row.
            if (payLink != null && payLink.isActive) {
                // These fields are merged after the core fields, so any key the ecom block shares
                // with them overwrites the earlier value; the total passed is the one computed
                // above.
                mergePayLinkFields(this, payLink, total)
            }

            // Merged last, so these audit keys overwrite any earlier key with the same name.
            mergeJournalAuditFields(context, this, txn)
        }
    }

    /** Adds the electronic journal audit fields of the entry for the transaction's client id, if one exists. */
    private suspend fun mergeJournalAuditFields(context: Context, json: JSONObject, txn: Transaction) {
        // Without a client txn id no lookup is made, even though the payload still has a uuid from
        // the reference or a random one.
        val clientEventId = txn.clientTxnId.trim().takeIf { it.isNotEmpty() } ?: return
        // A database error and a missing entry both end here silently, leaving the payload without
        // audit fields.
        val entry = runCatching {
            AppDatabase.getInstance(context).electronicJournalDao().findByClientTxnId(clientEventId)
        }.getOrNull() ?: return
        // client_event_id equals the trimmed clientTxnId, so it matches the identity keys only
        // when clientTxnId was their source.
        json.put("client_event_id", clientEventId)
        json.put("is_training", entry.isTrainingMode)
        json.put("register_id", entry.registerId)
        json.put("rsa_signature", entry.signature)
        json.put("prev_signature", entry.prevSignature)
        json.put("signing_string", entry.signingString)
        json.put("sequence_number", entry.sequenceNumber)
    }

    private fun mergePayLinkFields(json: JSONObject, payLink: PayLinkSyncDetails, total: Double) {
        // Every top-level key of the ecom block is copied into the payload, replacing any existing
        // value.
        val block = payLink.toTransactionEcomJson(total)
        val keys = block.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            json.put(k, block.get(k))
        }
    }

    /**
     * A missing discount_amount counts as 0, so lines with 1.5 and with no key sum to 1.5; a
     * non-object element makes getJSONObject throw, and the whole sum becomes 0.0 rather than a
     * partial total.
     */
    private fun sumDiscountTotal(enrichedItems: JSONArray): Double =
        try {
            (0 until enrichedItems.length()).sumOf { i ->
                enrichedItems.getJSONObject(i).optDouble("discount_amount", 0.0)
            }
        } catch (_: Exception) {
            0.0
        }

    /** `Transaction.price_level_name` wins, then inference from line prices, then the catalog's price levels. */
    private suspend fun resolvePriceLevel(txn: Transaction, repo: ProductRepository, store: TillConfigStore): ResolvedPriceLevel? {
        // The three sources are tried in order, and the first that yields a name wins.
        ProductLocationResolver.normalizePriceLevelName(txn.priceLevelName)?.let { return toResolvedPriceLevel(store, it) }
        inferPriceLevelFromItemsJson(repo, store, txn.itemsJson)?.let { return toResolvedPriceLevel(store, it) }
        val names = repo.collectDistinctPriceLevelNames()
        return ProductLocationResolver.resolvePriceLevelNameFromCatalog(store, names)?.let { toResolvedPriceLevel(store, it) }
    }

    /**
     * If the venue has no price level with this name, the id is null but the name is still sent.
     */
    private fun toResolvedPriceLevel(store: TillConfigStore, name: String): ResolvedPriceLevel {
        val ref = store.findVenuePriceLevelByName(name)
        return ResolvedPriceLevel(name, ref?.id)
    }

    private suspend fun inferPriceLevelFromItemsJson(
        repo: ProductRepository,
        store: TillConfigStore,
        itemsJson: String,
    ): String? {
        // The till default is computed first and returned whenever the items can't be parsed or no
        // line yields a price level.
        val tillHint = ProductLocationResolver.resolveTillDefaultPriceLevel(store)
        val arr = try {
            JSONArray(itemsJson)
        } catch (_: Exception) {
            return tillHint
        }
        return try {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val pid = o.optString("product_id", "").trim()
                // Lines with a blank id, an id starting with "open-", or the id "saved-charge" are
                // skipped before any database lookup.
                if (pid.isEmpty() || pid.startsWith("open-") || pid == "saved-charge") continue
                // A missing or non-numeric unit_price reads as NaN, and the line is skipped.
                val unit = o.optDouble("unit_price", Double.NaN)
                if (unit.isNaN() || unit.isInfinite()) continue
                val product = repo.getProductById(pid) ?: continue
                // The first line whose unit price maps to a name decides, and later lines are not
                // examined.
                ProductLocationResolver.inferPriceLevelNameFromUnitPrice(ProductLocationResolver.readExtras(product), unit, tillHint)?.let { return it }
            }
            tillHint
        } catch (_: Exception) {
            tillHint
        }
    }

    private data class ResolvedPriceLevel(val name: String, val id: String? = null)

    private suspend fun enrichItems(
        itemsJson: String,
        repository: ProductRepository,
        locationCtx: LocationResolutionContext,
    ): JSONArray {
        val enriched = JSONArray()
        /**
         * Invalid items JSON yields an empty array, which makes build fall back to the stored
         * totals.
         */
        val srcArr = try { JSONArray(itemsJson) } catch (_: Exception) { return enriched }

        try {
            // If fromStoredLine throws, the remaining lines are dropped, and build then computes
            // totals and discounts from only the earlier lines.
            for (i in 0 until srcArr.length()) {
                val item = srcArr.optJSONObject(i) ?: continue
                val lineJson = TransactionLinePayload.fromStoredLine(item, repository, locationCtx)
                enriched.put(lineJson)
            }
        } catch (_: Exception) {
            // If parsing fails at any point, return what we have so far
        }
        return enriched
    }
}
