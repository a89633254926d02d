/*
 * Builds one Transactions log line that names each item in a transaction's items JSON carrying
 * configurator selections, together with a summary of those selections. Nothing is logged when no
 * item has selections or the JSON cannot be parsed.
 */
package com.veltevel.data.log

import android.content.Context
import com.veltevel.data.entities.Transaction
import com.veltevel.data.entities.readConfiguratorSelections
import com.veltevel.data.entities.toConfiguratorLogSummary
import org.json.JSONArray

/** One-line trace of configurator selections in a bulk payload (search logs for TXN_BULK_PAYLOAD configurators). */
fun logConfiguratorInBulkPayload(context: Context, txn: Transaction) {
    // Any exception, including malformed itemsJson, is swallowed, so tracing never disturbs the
    // caller.
    try {
        val arr = JSONArray(txn.itemsJson)
        val names = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val sels = item.readConfiguratorSelections()
            if (sels.isEmpty()) continue
            // Semicolons become commas because "; " separates the items in the joined detail.
            val pname = item.optString("product_name", "Item").replace(';', ',')
            names.add("$pname[${sels.toConfiguratorLogSummary()}]")
        }
        if (names.isEmpty()) return
        // The detail is cut to 3800 characters, possibly mid-item.
        val joined = names.joinToString("; ").take(3800)
        ComponentLogger.log(
            context,
            ComponentLogger.Component.Transactions,
            "TXN_BULK_PAYLOAD configurators client_txn_id=${txn.clientTxnId} reference=${txn.reference} " +
                "payment=${txn.paymentMethod} detail=$joined"
        )
    } catch (_: Exception) {
    }
}
