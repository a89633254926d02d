/*
 * Builds the open line items of a stored sale from its JSON and returns each one as a JSON object
 * with its quantity, discount and line total written back in. It tries sources in a fixed order: a
 * root item array first, then a replay of tab-contributing transactions applied as adds and
 * removals, then the last such transaction's lines. The first two sources are rejected when their
 * gross is too far above the declared total. Lines are parsed into OpenLine records keyed by
 * product, variant, variation label, unit price and configurator selections. Plain lines with
 * equal keys are merged, while configured lines stay as separate entries.
 */
package com.veltevel.data

import com.veltevel.data.api.TransactionLineFields
import com.veltevel.data.entities.optConfiguratorSelectionsArray
import org.json.JSONArray
import org.json.JSONObject

/** Resolves the open line items of a stored sale. */
object StoredSaleOpenItems {

    /** True when the transaction's payment method is blank, "none" or "pending", so it adds lines to the open tab. */
    fun transactionIsTabLineContribution(txn: JSONObject): Boolean {
        // A missing payment_method defaults to an empty string, so it counts as a contribution;
        // case and surrounding spaces are ignored, so " Pending " matches.
        val pm = txn.optString("payment_method", "").trim().lowercase()
        return when (pm) {
            "", "none", "pending" -> true
            else -> false
        }
    }

    /** First non-empty line array found under one of the known root keys. */
    private fun aggregatedOpenItemsArray(data: JSONObject): JSONArray? {
        // The order of the keys sets their priority, and an empty array under an earlier key is
        // skipped rather than returned.
        for (key in listOf("items", "line_items", "open_items", "outstanding_items", "tab_items")) {
            data.optJSONArray(key)?.let { arr ->
                if (arr.length() > 0) return arr
            }
        }
        return null
    }

    /**
     * An empty configKey marks a plain line. source keeps the parsed JSON so the output carries
     * every field of the original item.
     */
    private data class OpenLine(
        val productId: String,
        val variationDesc: String,
        val variantId: String?,
        val unitPrice: Double,
        var quantity: Int,
        var discountAmount: Double,
        val configKey: String,
        val source: JSONObject
    )

    /**
     * product_id wins over productId, and a line with neither is dropped. A missing quantity
     * counts as 1, a zero quantity is dropped, and a negative quantity is kept as a removal.
     */
    private fun JSONObject.toOpenLine(): OpenLine? {
        val pid = optString("product_id", "").trim().ifBlank { null }
            ?: optString("productId", "").trim().ifBlank { null }
            ?: return null
        val qty = optInt("quantity", 1)
        if (qty == 0) return null
        val selArr = optConfiguratorSelectionsArray()
        /**
         * Configured lines only match when their selection arrays serialize to exactly the same
         * text.
         */
        val ck = if (selArr != null && selArr.length() > 0) selArr.toString() else ""
        return OpenLine(
            productId = pid,
            variationDesc = TransactionLineFields.variationLabel(this),
            variantId = TransactionLineFields.variantId(this),
            unitPrice = optDouble("unit_price", 0.0),
            quantity = qty,
            discountAmount = optDouble("discount_amount", 0.0),
            configKey = ck,
            source = this
        )
    }

    /**
     * NUL separators keep adjacent fields from running together into the same key.
     */
    private fun lineMatchKey(line: OpenLine): String =
        "${TransactionLineFields.plainLineKey(line.productId, line.variantId, line.variationDesc)}\u0000${line.unitPrice}\u0000${line.configKey}"

    /**
     * A positive quantity adds to the basket, and a negative quantity removes units from matching
     * lines in basket order.
     */
    private fun applyOpenLineAdjustment(basket: MutableList<OpenLine>, line: OpenLine) {
        when {
            line.quantity > 0 -> {
                // Configured lines are always appended as their own entries, even when an
                // identical one already exists.
                if (line.configKey.isNotEmpty()) {
                    basket.add(line)
                } else {
                    val k = lineMatchKey(line)
                    val idx = basket.indexOfFirst { lineMatchKey(it) == k && it.configKey.isEmpty() }
                    if (idx >= 0) {
                        val ex = basket[idx]
                        basket[idx] = ex.copy(
                            quantity = ex.quantity + line.quantity,
                            discountAmount = ex.discountAmount + line.discountAmount
                        )
                    } else {
                        basket.add(line)
                    }
                }
            }

            else -> {
                // push holds the units still to remove, so a quantity of -3 gives 3; any units
                // left after all matches are used up have no effect.
                var push = -line.quantity
                val k = lineMatchKey(line)
                val iter = basket.listIterator()
                while (iter.hasNext()) {
                    if (push <= 0) break
                    val existing = iter.next()
                    // The key includes configKey, so a matching entry has the same configKey as
                    // the line and exactly one of the two branches below applies.
                    if (lineMatchKey(existing) != k) continue
                    if (existing.configKey.isNotEmpty() && line.configKey.isNotEmpty()) {
                        if (existing.quantity <= push) {
                            push -= existing.quantity
                            iter.remove()
                        } else {
                            val newQty = existing.quantity - push
                            // The discount is scaled by the share of units kept; for example, qty
                            // 5 with discount 2.00 and push 2 gives newQty 3, frac 0.6 and a
                            // discount of 1.20, rounded to cents.
                            val frac = newQty.toDouble() / existing.quantity.toDouble()
                            iter.set(
                                existing.copy(
                                    quantity = newQty,
                                    discountAmount = kotlin.math.round(existing.discountAmount * frac * 100.0) / 100.0
                                )
                            )
                            push = 0
                        }
                    } else if (existing.configKey.isEmpty() && line.configKey.isEmpty()) {
                        if (existing.quantity <= push) {
                            push -= existing.quantity
                            iter.remove()
                        } else {
                            val newQty = existing.quantity - push
                            val frac = newQty.toDouble() / existing.quantity.toDouble()
                            iter.set(
                                existing.copy(
                                    quantity = newQty,
                                    discountAmount = kotlin.math.round(existing.discountAmount * frac * 100.0) / 100.0
                                )
                            )
                            push = 0
                        }
                    }
                }
            }
        }
    }

    private fun mergePlainOpenLines(lines: List<OpenLine>): List<OpenLine> {
        if (lines.isEmpty()) return lines
        // Negative root lines are summed into their group here and never subtract from configured
        // lines.
        val plain = lines.filter { it.configKey.isEmpty() }
        val config = lines.filter { it.configKey.isNotEmpty() }
        val mergedPlain = plain
            .groupBy {
                Triple(TransactionLineFields.plainLineKey(it.productId, it.variantId, it.variationDesc), it.unitPrice, it.configKey)
            }
            .map { (_, group) ->
                val first = group.first()
                first.copy(
                    quantity = group.sumOf { it.quantity },
                    discountAmount = group.sumOf { it.discountAmount }
                )
            }
        // Merged plain lines come first, then configured lines; any line whose net quantity is
        // zero or below is dropped.
        return (mergedPlain + config).filter { it.quantity > 0 }
    }

    private fun openLinesGross(lines: List<OpenLine>): Double =
        lines.sumOf { (it.unitPrice * it.quantity - it.discountAmount).coerceAtLeast(0.0) }

    private fun declaredOpenTotal(data: JSONObject): Double? {
        val t = data.optDouble("total", Double.NaN)
        // A missing, non-numeric, or near-zero total gives null, which turns off the inflation
        // check.
        return if (t.isNaN() || t <= 0.001) null else t
    }

    /** True when the merged lines' gross exceeds the stored `total` by more than 12% plus 0.05. */
    private fun looksInflatedVsTotal(lines: List<OpenLine>, data: JSONObject): Boolean {
        val decl = declaredOpenTotal(data) ?: return false
        val gross = openLinesGross(mergePlainOpenLines(lines))
        // For example, a total of 100 gives a limit of 112.05, so a gross of 112.10 counts as
        // inflated.
        return gross > decl * 1.12 + 0.05
    }

    private fun tabLineTransactions(data: JSONObject): List<JSONObject> {
        val arr = data.optJSONArray("transactions") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { transactionIsTabLineContribution(it) }
    }

    private fun linesFromTransaction(txn: JSONObject): List<OpenLine> {
        // A present but empty "items" array wins, and "line_items" is then not read.
        val arr = txn.optJSONArray("items") ?: txn.optJSONArray("line_items") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.toOpenLine() }
    }

    private fun replayTransactionsAsDeltas(data: JSONObject): List<OpenLine> {
        val basket = mutableListOf<OpenLine>()
        for (txn in tabLineTransactions(data)) {
            for (line in linesFromTransaction(txn)) {
                applyOpenLineAdjustment(basket, line)
            }
        }
        return basket.filter { it.quantity > 0 }
    }

    /** Lines of the last tab-contributing transaction. */
    private fun linesFromLastTabTransaction(data: JSONObject): List<OpenLine> {
        val txns = tabLineTransactions(data)
        if (txns.isEmpty()) return emptyList()
        // Only the final tab transaction in array order is used, treated as a full snapshot rather
        // than a delta.
        return linesFromTransaction(txns.last())
    }

    private fun linesFromRootArray(data: JSONObject): List<OpenLine> {
        val root = aggregatedOpenItemsArray(data) ?: return emptyList()
        return (0 until root.length()).mapNotNull { root.optJSONObject(it)?.toOpenLine() }
    }

    private fun resolveOpenLines(data: JSONObject): List<OpenLine> {
        val root = linesFromRootArray(data)
        // The root array is used only if it yields lines and does not look inflated against the
        // total.
        if (root.isNotEmpty() && !looksInflatedVsTotal(root, data)) {
            return mergePlainOpenLines(root)
        }
        val replay = replayTransactionsAsDeltas(data)
        if (replay.isNotEmpty() && !looksInflatedVsTotal(replay, data)) {
            return mergePlainOpenLines(replay)
        }
        // This snapshot is taken without any inflation check.
        val lastSnap = linesFromLastTabTransaction(data)
        if (lastSnap.isNotEmpty()) {
            return mergePlainOpenLines(lastSnap)
        }
        // Reached only when no snapshot exists; it falls back to root even if inflated, and
        // otherwise to the replay, which may be empty.
        if (root.isNotEmpty()) return mergePlainOpenLines(root)
        return mergePlainOpenLines(replay)
    }

    private fun openLineToJson(line: OpenLine): JSONObject {
        // The round trip through a string builds a new object, so the parsed source is left
        // unchanged.
        val o = JSONObject(line.source.toString())
        // product_id is filled in when the source only had productId or had it blank.
        if (o.optString("product_id", "").isBlank()) {
            o.put("product_id", line.productId)
        }
        o.put("quantity", line.quantity)
        o.put("discount_amount", line.discountAmount)
        // Unlike the gross check, line_total is not clamped and goes negative when the discount
        // exceeds the price times the quantity.
        o.put("line_total", line.unitPrice * line.quantity - line.discountAmount)
        return o
    }

    /**
     * Public entry point; it returns an empty list when no source yields lines.
     */
    fun collectOpenLineObjects(data: JSONObject): List<JSONObject> =
        resolveOpenLines(data).map(::openLineToJson)
}
