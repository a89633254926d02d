/*
 * Records in private SharedPreferences, per client transaction id, whether an original and whether
 * a copy have been marked. Each is a separate boolean flag that this object only ever sets to true
 * and that reads as false when absent.
 */
package com.veltevel.compliance.receipts

import android.content.Context
import android.content.SharedPreferences

/**
 * Original vs copy registry, keyed per client transaction id.
 */
object ReceiptCopyRegistry {
    private const val PREFS = "flint_receipt_copy_registry"
    private const val KEY_PREFIX = "txn_"

    fun hasOriginal(context: Context, clientTxnId: String): Boolean =
        prefs(context).getBoolean(key(clientTxnId, "orig"), false)

    fun hasCopy(context: Context, clientTxnId: String): Boolean =
        prefs(context).getBoolean(key(clientTxnId, "copy"), false)

    fun markOriginal(context: Context, clientTxnId: String) {
        // apply() saves to disk asynchronously, but the new value is visible to later reads at
        // once.
        prefs(context).edit().putBoolean(key(clientTxnId, "orig"), true).apply()
    }

    fun markCopy(context: Context, clientTxnId: String) {
        prefs(context).edit().putBoolean(key(clientTxnId, "copy"), true).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * For id "A1" and kind "orig" the key is "txn_A1_orig".
     */
    private fun key(clientTxnId: String, kind: String) = "$KEY_PREFIX${clientTxnId}_$kind"
}
