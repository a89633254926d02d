package com.veltevel.data.castlepay

import android.content.Context

/**
 * Assigns sequential, zero-padded 6-digit CastlePay `TransactionID` values.
 * The sequence is persisted in shared preferences; after `999999` it wraps to `000001`.
 */
object CastlePayTxnIdGenerator {

    private const val PREFS = "flint_castle_pay"
    private const val KEY_SEQ = "txn_seq"
    private const val MAX_ID = 999_999

    private val lock = Any()

    fun next(context: Context): String = synchronized(lock) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Stored default 0 makes the first ID 1.
        var next = prefs.getInt(KEY_SEQ, 0) + 1
        // Wraps 999999 to 1, so 000000 is never issued.
        if (next > MAX_ID) {
            next = 1
        }
        prefs.edit().putInt(KEY_SEQ, next).apply()
        // For example, 42 becomes "000042".
        String.format("%06d", next)
    }
}
