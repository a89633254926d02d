/*
 * Persists compliance state and wrapped key material in one private SharedPreferences file, with
 * each property or method reading or writing its keys directly and caching nothing in memory.
 * Values that belong to one register are stored under a fixed prefix followed by the registerId,
 * so entries for several registers can sit side by side. Key bytes are kept as Base64 strings
 * without line breaks: the one-layer form holds a ciphertext and IV, and the two-layer form an
 * outer ciphertext, outer IV and salt. Every write goes through apply(), so getters see it at once
 * while the disk write happens later.
 */
package com.veltevel.compliance.provisioning

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.veltevel.compliance.crypto.DoubleWrappedKey
import com.veltevel.compliance.crypto.KeyProtectionTier
import com.veltevel.compliance.crypto.WrappedKey

/**
 * Compliance-local secret/state storage.
 */
class ComplianceSecureStorage(context: Context) {

    /**
     * MODE_PRIVATE keeps the file readable only by this app's own user ID.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns null until a value has been stored.
     */
    var registerId: String?
        get() = prefs.getString(KEY_REGISTER_ID, null)
        set(value) = prefs.edit().putString(KEY_REGISTER_ID, value).apply()

    var hadJournal: Boolean
        get() = prefs.getBoolean(KEY_HAD_JOURNAL, false)
        set(value) = prefs.edit().putBoolean(KEY_HAD_JOURNAL, value).apply()

    /** Highest journal sequence that has been synced. */
    var lastSyncedSequence: Long
        get() = prefs.getLong(KEY_LAST_SYNCED_SEQ, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_SYNCED_SEQ, value).apply()

    /**
     * Reads 0 when no sync time has been stored.
     */
    var lastSyncedAtMs: Long
        get() = prefs.getLong(KEY_LAST_SYNCED_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_SYNCED_AT, value).apply()

    /**
     * Reads null, and cloudLastSequence reads 0, when nothing has been stored yet.
     */
    var cloudLastSignature: String?
        get() = prefs.getString(KEY_CLOUD_LAST_SIG, null)
        set(value) = prefs.edit().putString(KEY_CLOUD_LAST_SIG, value).apply()

    var cloudLastSequence: Long
        get() = prefs.getLong(KEY_CLOUD_LAST_SEQ, 0L)
        set(value) = prefs.edit().putLong(KEY_CLOUD_LAST_SEQ, value).apply()

    /**
     * Non-null means sales are blocked. Setting null removes the stored reason.
     */
    var salesBlockedReason: String?
        get() = prefs.getString(KEY_SALES_BLOCKED, null)
        set(value) {
            // Removing the key on null makes the getter fall back to its null default, which the
            // doc comment treats as sales no longer blocked.
            val editor = prefs.edit()
            if (value == null) editor.remove(KEY_SALES_BLOCKED) else editor.putString(KEY_SALES_BLOCKED, value)
            editor.apply()
        }

    var trainingMode: Boolean
        get() = prefs.getBoolean(KEY_TRAINING, false)
        set(value) = prefs.edit().putBoolean(KEY_TRAINING, value).apply()

    /** Optional pointer to the audit export made before re-provisioning. */
    var predecessorExportHint: String?
        get() = prefs.getString(KEY_PREDECESSOR, null)
        set(value) = prefs.edit().putString(KEY_PREDECESSOR, value).apply()

    /** Marks that the one-time bulk backfill of the journal has run. */
    var journalBulkBackfillDone: Boolean
        get() = prefs.getBoolean(KEY_JOURNAL_BACKFILL, false)
        set(value) = prefs.edit().putBoolean(KEY_JOURNAL_BACKFILL, value).apply()

    /**
     * False for any registerId never passed to markPublicKeyRegistered, so a newly generated
     * registerId starts out unregistered.
     */
    fun isPublicKeyRegistered(registerId: String): Boolean =
        prefs.getBoolean(KEY_KEY_REGISTERED_PREFIX + registerId, false)

    /**
     * The flag is only ever set to true here, and nothing in this class clears it.
     */
    fun markPublicKeyRegistered(registerId: String) {
        prefs.edit().putBoolean(KEY_KEY_REGISTERED_PREFIX + registerId, true).apply()
    }

    /**
     * Stores the enum constant's name, which getKeyTier maps back with valueOf.
     */
    fun storeKeyTier(registerId: String, tier: KeyProtectionTier) {
        prefs.edit().putString(KEY_TIER_PREFIX + registerId, tier.name).apply()
    }

    fun getKeyTier(registerId: String): KeyProtectionTier? =
        prefs.getString(KEY_TIER_PREFIX + registerId, null)?.let {
            // A stored name that matches no current constant makes valueOf throw, and runCatching
            // turns that into null, the same result as having no stored tier.
            runCatching { KeyProtectionTier.valueOf(it) }.getOrNull()
        }

    /**
     * Store a 1-layer wrapped DEK and drop the stored outer ciphertext of a 2-layer DEK.
     */
    fun storeWrappedDek(registerId: String, wrapped: WrappedKey) {
        // Both strings go through one editor, so the ciphertext and IV are applied together.
        // Removing the outer ciphertext makes getDoubleWrappedDek return null afterwards, because
        // it needs all three of its keys.
        prefs.edit()
            .putString(KEY_DEK_CT_PREFIX + registerId, Base64.encodeToString(wrapped.ciphertext, Base64.NO_WRAP))
            .putString(KEY_DEK_IV_PREFIX + registerId, Base64.encodeToString(wrapped.iv, Base64.NO_WRAP))
            .remove(KEY_DEK_OUTER_CT_PREFIX + registerId)
            .apply()
    }

    fun getWrappedDek(registerId: String): WrappedKey? {
        // Returns null unless both ciphertext and IV are stored, and malformed Base64 would make
        // decode throw.
        val ctB64 = prefs.getString(KEY_DEK_CT_PREFIX + registerId, null) ?: return null
        val ivB64 = prefs.getString(KEY_DEK_IV_PREFIX + registerId, null) ?: return null
        return WrappedKey(Base64.decode(ctB64, Base64.NO_WRAP), Base64.decode(ivB64, Base64.NO_WRAP))
    }

    /** Store a 2-layer DEK for [registerId]. */
    fun storeDoubleWrappedDek(registerId: String, doubleWrapped: DoubleWrappedKey) {
        // Leaves the one-layer ciphertext and IV untouched, so both forms can be stored for the
        // same register at once.
        prefs.edit()
            .putString(KEY_DEK_OUTER_CT_PREFIX + registerId, Base64.encodeToString(doubleWrapped.outerCiphertext, Base64.NO_WRAP))
            .putString(KEY_DEK_OUTER_IV_PREFIX + registerId, Base64.encodeToString(doubleWrapped.outerIv, Base64.NO_WRAP))
            .putString(KEY_DEK_SALT_PREFIX + registerId, Base64.encodeToString(doubleWrapped.salt, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Returns null if any one of the three parts is missing.
     */
    fun getDoubleWrappedDek(registerId: String): DoubleWrappedKey? {
        val ctB64 = prefs.getString(KEY_DEK_OUTER_CT_PREFIX + registerId, null) ?: return null
        val ivB64 = prefs.getString(KEY_DEK_OUTER_IV_PREFIX + registerId, null) ?: return null
        val saltB64 = prefs.getString(KEY_DEK_SALT_PREFIX + registerId, null) ?: return null
        return DoubleWrappedKey(
            outerCiphertext = Base64.decode(ctB64, Base64.NO_WRAP),
            outerIv = Base64.decode(ivB64, Base64.NO_WRAP),
            salt = Base64.decode(saltB64, Base64.NO_WRAP)
        )
    }

    /**
     * Prefix constants are joined with the registerId, so a registerId of "r1" gives the keys
     * "dek_ct_r1" and "key_tier_r1".
     */
    companion object {
        private const val PREFS = "flint_compliance"
        private const val KEY_REGISTER_ID = "register_id"
        private const val KEY_HAD_JOURNAL = "had_journal"
        private const val KEY_LAST_SYNCED_SEQ = "last_synced_seq"
        private const val KEY_LAST_SYNCED_AT = "last_synced_at"
        private const val KEY_CLOUD_LAST_SIG = "cloud_last_sig"
        private const val KEY_CLOUD_LAST_SEQ = "cloud_last_seq"
        private const val KEY_SALES_BLOCKED = "sales_blocked_reason"
        private const val KEY_TRAINING = "training_mode"
        private const val KEY_PREDECESSOR = "predecessor_export"
        private const val KEY_JOURNAL_BACKFILL = "journal_bulk_backfill_v1"
        private const val KEY_KEY_REGISTERED_PREFIX = "key_registered_"
        private const val KEY_DEK_CT_PREFIX = "dek_ct_"
        private const val KEY_DEK_IV_PREFIX = "dek_iv_"
        private const val KEY_DEK_OUTER_CT_PREFIX = "dek_outer_ct_"
        private const val KEY_DEK_OUTER_IV_PREFIX = "dek_outer_iv_"
        private const val KEY_DEK_SALT_PREFIX = "dek_salt_"
        private const val KEY_TIER_PREFIX = "key_tier_"
    }
}
