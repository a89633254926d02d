/*
 * Records, in private SharedPreferences, whether each transaction's electronic receipt was
 * delivered, using one boolean per client transaction id under a prefixed key. Unknown ids read as
 * not delivered.
 */
package com.veltevel.compliance.receipts

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers which transactions had their electronic receipt delivered.
 */
object ElectronicReceiptRegistry {
    private const val PREFS = "flint_electronic_receipt_registry"
    private const val KEY_PREFIX = "elec_"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isDelivered(context: Context, clientTxnId: String): Boolean =
        prefs(context).getBoolean(KEY_PREFIX + clientTxnId, false)

    fun markDelivered(context: Context, clientTxnId: String) {
        // apply() writes to disk asynchronously, but isDelivered sees the new value at once.
        // Nothing shown ever clears these keys.
        prefs(context).edit().putBoolean(KEY_PREFIX + clientTxnId, true).apply()
    }
}
