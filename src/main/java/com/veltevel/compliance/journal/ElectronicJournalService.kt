/*
 * Keeps a per-register journal of sales and system events, in which each entry is signed over a
 * string that includes the previous entry's signature. Transactions and system events are turned
 * into a JSON payload and passed to append. Under a mutex, append reads the last stored entry,
 * signs, encrypts the payload when policy requires it and inserts the row. provisionIfNeeded
 * lazily creates the register id, signing key and wrapped DEK. The unwrapped DEK is cached in
 * cachedDek and shared by append and decryptPayload, which toView and the sync export use to
 * recover the payload.
 */
package com.veltevel.compliance.journal

import android.content.Context
import android.util.Base64
import android.util.Log
import com.veltevel.compliance.ComplianceGate
import com.veltevel.compliance.crypto.EnvelopeKeyManager
import com.veltevel.compliance.crypto.KeyProtectionTier
import com.veltevel.compliance.crypto.KeystoreTierManager
import com.veltevel.compliance.crypto.PublicKeyPemExporter
import com.veltevel.compliance.crypto.SecondaryEncryptionLayer
import com.veltevel.compliance.crypto.SoftwareKeyVault
import com.veltevel.compliance.crypto.TransactionSigner
import com.veltevel.compliance.crypto.WrappedKey
import com.veltevel.compliance.provisioning.ComplianceSecureStorage
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.ElectronicJournalEntry
import com.veltevel.data.entities.Transaction
import com.veltevel.data.prefs.TrainingModeStore
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import javax.crypto.SecretKey
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Business logic layer for the Norway Electronic Journal.
 *
 * Responsibilities:
 *  - Bootstrap: generate RSA-2048 signing key + wrapped DEK for the register
 *  - append(event): build signing string, sign, optionally encrypt payload, store
 *  - toViews(): decrypt payloads and build list of JournalEntryView for UI
 *
 * Only active when [ComplianceGate.isNorwayVenue] returns true.
 */
class ElectronicJournalService private constructor(private val appContext: Context) {

    /**
     * Holds the process-wide instance plus stateless helpers that convert between transactions,
     * payload JSON and view types.
     */
    companion object {
        private const val TAG = "ElectronicJournal"
        /**
         * Volatile so a thread that skips the lock still sees a fully published instance.
         */
        @Volatile
        private var instance: ElectronicJournalService? = null

        /**
         * Uses double-checked locking, and only the application context is kept, so the singleton
         * holds no Activity reference.
         */
        fun getInstance(context: Context): ElectronicJournalService =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each constructing a service.
                instance ?: ElectronicJournalService(context.applicationContext).also { instance = it }
            }

        /** Format an amount with two decimals (half-up) as canonical amount string for signing */
        fun formatAmount(value: Double): String =
            BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString()

        /**
         * Unparseable text such as "" or "abc" yields ZERO instead of throwing, so one bad stored
         * amount cannot fail a whole view.
         */
        private fun parseBd(s: String): BigDecimal =
            runCatching { BigDecimal(s) }.getOrDefault(BigDecimal.ZERO)

        /**
         * Each field tries the snake_case key first and then an alternate, for example an item
         * {"id":"7","name":"Soup"} gives lineId "7" and description "Soup"; items with neither id
         * key get "L" plus their array index.
         */
        private fun buildPayloadFromTransaction(txn: Transaction): JSONObject {
            val lines = JSONArray()
            // A malformed itemsJson is swallowed, leaving lines empty, or holding only the items
            // read before the error, while the entry is still written.
            runCatching {
                val items = JSONArray(txn.itemsJson)
                for (i in 0 until items.length()) {
                    // Non-object elements are skipped, but i keeps counting, so fallback line ids
                    // follow the original array positions.
                    val item = items.optJSONObject(i) ?: continue
                    lines.put(
                        JSONObject()
                            .put("lineId", item.optString("line_id", item.optString("id", "L$i")))
                            .put("articleId", item.optString("product_id", item.optString("productId", "")))
                            .put("articleGroupId", item.optString("product_group_id", "UNG"))
                            .put("description", item.optString("name", item.optString("description", "")))
                            .put("quantity", item.optDouble("quantity", 1.0))
                            .put("unitPrice", item.optDouble("unit_price", item.optDouble("unitPrice", 0.0)))
                            .put("amountIncVat", item.optDouble("line_total", item.optDouble("total", 0.0)))
                            .put("amountExVat", item.optDouble("line_net", item.optDouble("net", 0.0)))
                            .put("vatCode", item.optString("vat_code", "0"))
                            .put("vatPercent", item.optDouble("tax_rate", item.optDouble("vat_percent", 0.0)))
                            .put("vatAmount", item.optDouble("tax", item.optDouble("vat", 0.0)))
                    )
                }
            }
            // Payments come from paymentsJson when it is non-blank, and otherwise from a single
            // synthetic payment for the whole total.
            val payments = JSONArray()
            val paymentsJson = txn.paymentsJson
            // If paymentsJson is non-blank but malformed, payments stays empty; the paymentMethod
            // fallback below is not used in that case.
            if (!paymentsJson.isNullOrBlank()) {
                runCatching {
                    val arr = JSONArray(txn.paymentsJson)
                    for (i in 0 until arr.length()) {
                        val p = arr.optJSONObject(i) ?: continue
                        // The type is taken from method, then type, then the transaction's
                        // paymentMethod, and is uppercased, so "card" is stored as "CARD".
                        payments.put(
                            JSONObject()
                                .put("type", p.optString("method", p.optString("type", txn.paymentMethod)).uppercase())
                                .put("amount", p.optDouble("amount", 0.0))
                        )
                    }
                }
            } else if (txn.paymentMethod.isNotBlank() && txn.paymentMethod != "none") {
                // Skipped for a blank method or "none"; for example method "cash" with total 125.5
                // gives {"type":"CASH","amount":125.5}.
                payments.put(
                    JSONObject()
                        .put("type", txn.paymentMethod.uppercase())
                        .put("amount", txn.total)
                )
            }
            // Totals and metadata are copied as-is; totalExVat is read back by toView.
            return JSONObject()
                .put("lines", lines)
                .put("payments", payments)
                .put("totalExVat", txn.subtotal)
                .put("taxTotal", txn.taxTotal)
                .put("transactionType", txn.transactionType)
                .put("transactionKind", txn.transactionKind)
                .put("reference", txn.reference)
                .put("status", txn.status)
        }

        // ---- JSON parse helpers ----

        private fun parseLines(arr: JSONArray?): List<JournalLineItem> {
            // A missing array gives an empty list, and non-object elements are dropped; quantity
            // defaults to 0.0 here, not 1.0 as when building.
            if (arr == null) return emptyList()
            // BigDecimal.valueOf(double) goes through Double.toString, so 0.1 becomes 0.1 rather
            // than its full binary expansion.
            return (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                JournalLineItem(
                    lineId = o.optString("lineId", "L$i"),
                    articleId = o.optString("articleId", ""),
                    articleGroupId = o.optString("articleGroupId", "UNG"),
                    description = o.optString("description", ""),
                    quantity = BigDecimal.valueOf(o.optDouble("quantity", 0.0)),
                    unitPrice = BigDecimal.valueOf(o.optDouble("unitPrice", 0.0)),
                    amountIncVat = BigDecimal.valueOf(o.optDouble("amountIncVat", 0.0)),
                    amountExVat = BigDecimal.valueOf(o.optDouble("amountExVat", 0.0)),
                    vatCode = o.optString("vatCode", "0"),
                    vatPercent = BigDecimal.valueOf(o.optDouble("vatPercent", 0.0)),
                    vatAmount = BigDecimal.valueOf(o.optDouble("vatAmount", 0.0))
                )
            }
        }

        /**
         * Mirrors parseLines for payments; a missing type becomes "OTHER".
         */
        private fun parsePayments(arr: JSONArray?): List<JournalPayment> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                JournalPayment(
                    type = o.optString("type", "OTHER"),
                    amount = BigDecimal.valueOf(o.optDouble("amount", 0.0))
                )
            }
        }
    }

    /**
     * Persists the register id, key tier, wrapped DEK forms, sync markers, the blocked reason and
     * the hadJournal flag, as used below.
     */
    private val storage = ComplianceSecureStorage(appContext)

    /**
     * Runs after storage is initialised and before any key operation on this instance.
     */
    init {
        // Where the SOFTWARE key tier keeps this register's keys when the Keystore cannot.
        SoftwareKeyVault.attach(appContext)
    }
    /**
     * Looked up on every access instead of being held in a field.
     */
    private val db: AppDatabase get() = AppDatabase.getInstance(appContext)
    /**
     * Serialises append so two concurrent calls cannot read the same last entry and produce
     * duplicate sequence numbers or forked chains.
     */
    private val mutex = Mutex()

    /**
     * Cached DEK for this register — unwrapped once, then reused for payload
     * encryption and decryption for the lifetime of this instance.
     */
    private var cachedDek: SecretKey? = null

    // ---- Identity ----

    val secureStorage: ComplianceSecureStorage get() = storage

    /**
     * Re-evaluated on every access, so the venue check is not cached.
     */
    val isEnabled: Boolean get() = ComplianceGate.isNorwayVenue(appContext)

    /**
     * Returns null while the journal is disabled, even if storage holds a reason.
     */
    fun salesBlockedReason(): String? = if (isEnabled) storage.salesBlockedReason else null

    /**
     * The first call generates and persists a random UUID, and later calls return the stored
     * value.
     */
    fun ensureRegisterId(): String {
        val existing = storage.registerId
        if (existing != null) return existing
        val newId = UUID.randomUUID().toString()
        storage.registerId = newId
        return newId
    }

    /** Alias under which this register's RSA signing key lives in the Keystore */
    fun signingKeyAlias(registerId: String = ensureRegisterId()): String =
        "flint_kassa_sign_rsa2048_$registerId"

    /** Alias for the KEK used to wrap this register's DEK */
    fun kekAlias(registerId: String = ensureRegisterId()): String =
        "flint_journal_kek_$registerId"

    // ---- Bootstrap ----

    /**
     * Idempotent: generates RSA key + KEK + wrapped DEK if not already present.
     * Returns false when the journal is disabled, true otherwise.
     */
    fun provisionIfNeeded(): Boolean {
        // When disabled, no register id or keys are created.
        if (!isEnabled) return false
        val registerId = ensureRegisterId()

        // 1. RSA-2048 signing key
        val sigAlias = signingKeyAlias(registerId)
        // The two lambdas let the tier manager record and read the protection tier under this
        // register id.
        KeystoreTierManager.getOrCreateSigningKey(
            sigAlias,
            { storage.storeKeyTier(registerId, it) },
            { storage.getKeyTier(registerId) }
        )

        // 2. Wrapped DEK
        if (storage.getWrappedDek(registerId) == null && storage.getDoubleWrappedDek(registerId) == null) {
            // Reached only when neither wrapped form exists, so an existing DEK is never replaced
            // and older encrypted payloads stay decryptable.
            val kek = EnvelopeKeyManager.getOrCreateKek(kekAlias(registerId))
            val dek = EnvelopeKeyManager.generateDek()
            val wrapped = EnvelopeKeyManager.wrapDek(kekAlias(registerId), dek)

            // The KEK's tier decides the storage form. A SOFTWARE KEK gets a second wrap and
            // forces the stored tier to SOFTWARE, overriding what the signing step recorded. Other
            // tiers store the single wrap and set the tier only if none was recorded.
            when (kek) {
                KeyProtectionTier.SOFTWARE -> {
                    // Extra secondary layer when the KEK is only software-protected
                    val doubleWrapped = SecondaryEncryptionLayer.applySecondaryWrap(appContext, wrapped)
                    storage.storeDoubleWrappedDek(registerId, doubleWrapped)
                    storage.storeKeyTier(registerId, KeyProtectionTier.SOFTWARE)
                }
                else -> {
                    storage.storeWrappedDek(registerId, wrapped)
                    if (storage.getKeyTier(registerId) == null) {
                        storage.storeKeyTier(registerId, kek)
                    }
                }
            }
            // Caches the fresh DEK so the next resolveDek needs no unwrap.
            cachedDek = dek
        }

        // Also true when everything already existed.
        return true
    }

    fun exportSigningPublicKeyPem(): String? {
        if (!isEnabled) return null
        // Provisioning first makes sure the alias refers to an existing key before export.
        provisionIfNeeded()
        return PublicKeyPemExporter.exportPem(signingKeyAlias())
    }

    // ---- DEK unwrapping (cached) ----

    private fun resolveDek(registerId: String): SecretKey? {
        // A cache hit skips storage and unwrapping; the cache is never cleared for the life of
        // this instance.
        cachedDek?.let { return it }
        // With no recorded tier there is no DEK, so append writes a plaintext payload.
        val tier = storage.getKeyTier(registerId) ?: return null
        return try {
            // The tier selects the stored form. SOFTWARE reads the double-wrapped DEK and removes
            // the secondary layer before the KEK unwrap.
            val wrapped = when (tier) {
                KeyProtectionTier.SOFTWARE -> {
                    val doubleWrapped = storage.getDoubleWrappedDek(registerId) ?: return null
                    SecondaryEncryptionLayer.removeSecondaryWrap(appContext, doubleWrapped)
                }
                else -> storage.getWrappedDek(registerId) ?: return null
            }
            // A successful unwrap is cached for later calls.
            EnvelopeKeyManager.unwrapDek(kekAlias(registerId), wrapped).also { cachedDek = it }
        } catch (e: Exception) {
            // Any failure is logged and reported as null, which callers treat as "no DEK".
            Log.e(TAG, "Failed to unwrap DEK", e)
            null
        }
    }

    // ---- Append ----

    /**
     * Builds, signs and stores a journal entry for a transaction.
     * Returns null without storing anything when the journal is disabled or sales are blocked.
     */
    suspend fun appendFromTransaction(txn: Transaction): ElectronicJournalEntry? {
        if (!isEnabled) return null
        // A blocked register gets no entry at all, so no sequence number is used.
        if (storage.salesBlockedReason != null) {
            Log.w(TAG, "Skipping journal append — sales blocked: ${storage.salesBlockedReason}")
            return null
        }
        provisionIfNeeded()

        // Any other transaction type, including unknown ones, is journalled as SALE.
        val eventType = when (txn.transactionType) {
            "return" -> "RETURN"
            "cancelled" -> "CANCELLED"
            "no_sale" -> "NO_SALE"
            else -> "SALE"
        }
        val payload = buildPayloadFromTransaction(txn)
        // The total is rounded half-up to two decimals, so 99.995 gives "100.00". createdAt is
        // passed through, so the date and time record when the transaction happened, not when it
        // was appended. discountAmount stays at its default "0".
        return append(
            eventType = eventType,
            receiptNo = txn.reference,
            amount = formatAmount(txn.total),
            payloadJson = payload.toString(),
            clientTxnId = txn.clientTxnId,
            employeeId = txn.staffUserId,
            isVoid = txn.transactionType == "cancelled",
            isReturn = txn.transactionType == "return",
            drawerOpened = txn.transactionType == "no_sale",
            hasDiscount = !txn.discountLinesJson.isNullOrBlank(),
            createdAtMs = txn.createdAt
        )
    }

    /**
     * The default receiptNo is built at each call from the current millisecond time.
     */
    suspend fun appendSystemEvent(
        eventType: String,
        description: String,
        amount: String = "0.00",
        receiptNo: String = "SYS-${System.currentTimeMillis()}"
    ): ElectronicJournalEntry? {
        // Unlike transactions, system events are not skipped when sales are blocked.
        if (!isEnabled) return null
        provisionIfNeeded()
        val payload = JSONObject()
            .put("description", description)
            .put("eventType", eventType)
            .toString()
        // No void, return or drawer flags are set for system events.
        return append(eventType = eventType, receiptNo = receiptNo, amount = amount, payloadJson = payload, clientTxnId = null, employeeId = null)
    }

    /**
     * The isTrainingMode default is read from the store at call time, not at construction.
     */
    suspend fun append(
        eventType: String,
        receiptNo: String,
        amount: String,
        payloadJson: String,
        clientTxnId: String?,
        employeeId: String?,
        isTrainingMode: Boolean = TrainingModeStore(appContext).enabled,
        isVoid: Boolean = false,
        isReturn: Boolean = false,
        isReprint: Boolean = false,
        drawerOpened: Boolean = false,
        hasDiscount: Boolean = false,
        discountAmount: String = "0",
        correctsSequence: Long? = null,
        createdAtMs: Long = System.currentTimeMillis()
    ): ElectronicJournalEntry = mutex.withLock {
        // Runs again inside the lock; because provisioning is idempotent, the repeat costs only
        // lookups.
        provisionIfNeeded()
        val registerId = ensureRegisterId()
        // A missing tier is treated as SOFTWARE for both the stored keyTier and the encryption
        // posture.
        val tier = storage.getKeyTier(registerId) ?: KeyProtectionTier.SOFTWARE
        // Uses the device's default zone, so the same instant can give different dates on devices
        // set to different zones.
        val zdt = Instant.ofEpochMilli(createdAtMs).atZone(ZoneId.systemDefault())
        val eventDate = zdt.toLocalDate().toString()
        // LocalTime.toString omits zero seconds, so 14:05:00 is stored as "14:05", while 14:05:07
        // is stored as "14:05:07"; LocalTime.parse in toView accepts both.
        val eventTime = zdt.toLocalTime().withNano(0).toString()

        // Sequence + prior signature are read under the mutex so the chain stays linear
        val dao = db.electronicJournalDao()
        // Reading under the lock keeps sequence numbers gap-free per register, for example a last
        // entry of 41 gives 42.
        val prev = dao.getLastEntry(registerId)
        val seq = (prev?.sequenceNumber ?: 0L) + 1L
        // The first entry gets sequence 1 and the literal prior signature "GENESIS".
        val priorSig = prev?.signature ?: "GENESIS"

        // Sign
        val signingString = TransactionSigner.buildSigningString(eventDate, eventTime, receiptNo, amount, priorSig)
        // The signature covers date, time, receipt number, amount and prior signature, but not the
        // payload.
        val signature = TransactionSigner.sign(signingKeyAlias(registerId), signingString)

        // Encrypt payload when a DEK is available and the tier's posture requires it
        val dek = resolveDek(registerId)
        // Encryption needs both a resolved DEK and a tier posture that requires it; otherwise the
        // payload is stored as plain JSON even if a DEK exists.
        val shouldEncrypt = dek != null && OfflineJournalPolicy.postureFor(tier).secondaryEncryptionRequired
        val resolvedPayload: String
        val payloadEncrypted: Boolean
        val payloadIvB64: String?
        if (shouldEncrypt) {
            // The ciphertext and IV are Base64-encoded without line breaks into separate columns,
            // and decryptPayload reverses exactly this.
            val wrapped = EnvelopeKeyManager.encrypt(dek!!, payloadJson.toByteArray(Charsets.UTF_8))
            resolvedPayload = Base64.encodeToString(wrapped.ciphertext, Base64.NO_WRAP)
            payloadEncrypted = true
            payloadIvB64 = Base64.encodeToString(wrapped.iv, Base64.NO_WRAP)
        } else {
            resolvedPayload = payloadJson
            payloadEncrypted = false
            payloadIvB64 = null
        }

        // The signing string is stored next to its signature, so the chain can be checked from
        // stored rows.
        val entry = ElectronicJournalEntry(
            registerId = registerId,
            sequenceNumber = seq,
            eventType = eventType,
            eventDate = eventDate,
            eventTime = eventTime,
            receiptNo = receiptNo,
            amount = amount,
            prevSignature = priorSig,
            signature = signature,
            keyTier = tier.name,
            signingString = signingString,
            payloadJson = resolvedPayload,
            payloadEncrypted = payloadEncrypted,
            payloadIvB64 = payloadIvB64,
            isTrainingMode = isTrainingMode,
            isVoid = isVoid,
            isReturn = isReturn,
            isReprint = isReprint,
            drawerOpened = drawerOpened,
            hasDiscount = hasDiscount,
            discountAmount = discountAmount,
            employeeId = employeeId,
            clientTxnId = clientTxnId,
            correctsSequence = correctsSequence,
            createdAtMs = createdAtMs
        )
        // If insert throws, hadJournal is left unchanged and withLock still releases the mutex.
        dao.insert(entry)
        storage.hadJournal = true
        entry
    }

    // ---- Queries ----

    suspend fun getEntries(registerId: String = ensureRegisterId()): List<ElectronicJournalEntry> =
        db.electronicJournalDao().getAllForRegister(registerId)

    /**
     * Range bounds and their inclusivity are defined by the DAO query.
     */
    suspend fun getEntriesInRange(startMs: Long, endMs: Long, registerId: String = ensureRegisterId()): List<ElectronicJournalEntry> =
        db.electronicJournalDao().getForRegisterInRange(registerId, startMs, endMs)

    // ---- View builder ----

    /** Builds views for all entries, skipping those whose payload cannot be decrypted. */
    suspend fun toViews(entries: List<ElectronicJournalEntry>): List<JournalEntryView> =
        entries.mapNotNull { toView(it) }

    /**
     * Decrypts payload and builds [JournalEntryView] for a single entry.
     * Returns null if the payload cannot be decrypted (wrong DEK, missing data, etc.).
     */
    fun toView(entry: ElectronicJournalEntry): JournalEntryView? {
        // An undecryptable payload drops the entry, which toViews then omits. An unrecognised
        // stored keyTier name falls back to SOFTWARE in the view.
        val json = decryptPayload(entry) ?: return null
        // transactionId falls back to receiptNo when no client transaction id was stored, and
        // totalExVat falls back to the signed total.
        return JournalEntryView(
            sequenceNumber = entry.sequenceNumber,
            transactionId = entry.clientTxnId ?: entry.receiptNo,
            registerId = entry.registerId,
            date = LocalDate.parse(entry.eventDate),
            time = LocalTime.parse(entry.eventTime),
            totalIncVat = parseBd(entry.amount),
            totalExVat = parseBd(json.optString("totalExVat", entry.amount)),
            employeeId = entry.employeeId ?: "",
            lineItems = parseLines(json.optJSONArray("lines")),
            payments = parsePayments(json.optJSONArray("payments")),
            signature = entry.signature,
            keyTier = runCatching { KeyProtectionTier.valueOf(entry.keyTier) }.getOrDefault(KeyProtectionTier.SOFTWARE),
            isVoid = entry.isVoid,
            isTrainingMode = entry.isTrainingMode,
            isReturn = entry.isReturn,
            isReprint = entry.isReprint,
            drawerOpened = entry.drawerOpened,
            hasDiscount = entry.hasDiscount,
            discountAmount = parseBd(entry.discountAmount)
        )
    }

    /**
     * Returns the same decrypted JSON as the view path, or null when it cannot be recovered.
     */
    fun plaintextPayloadForSync(entry: ElectronicJournalEntry): JSONObject? = decryptPayload(entry)

    private fun decryptPayload(entry: ElectronicJournalEntry): JSONObject? {
        return try {
            // Plaintext payloads are parsed directly, and a parse failure is caught below as well.
            if (!entry.payloadEncrypted) return JSONObject(entry.payloadJson)
            // Goes through the same cached DEK as append, so decryption after the first unwrap
            // needs no storage reads.
            val dek = resolveDek(entry.registerId) ?: return null
            // An encrypted entry without a stored IV cannot be decrypted and yields null.
            val iv = entry.payloadIvB64?.let { Base64.decode(it, Base64.NO_WRAP) }
                ?: return null
            val ciphertext = Base64.decode(entry.payloadJson, Base64.NO_WRAP)
            // WrappedKey serves here only as the ciphertext-plus-IV pair that encrypt produced.
            val plain = EnvelopeKeyManager.decrypt(dek, WrappedKey(ciphertext, iv))
            JSONObject(String(plain, Charsets.UTF_8))
        } catch (e: Exception) {
            // Failures are logged with the sequence number, and the entry is treated as
            // unreadable.
            Log.e(TAG, "decryptPayload failed seq=${entry.sequenceNumber}", e)
            null
        }
    }

    fun offlineStatus(): OfflineStatus {
        // Before any register id exists, the status is evaluated as never synced with the SOFTWARE
        // tier.
        val registerId = storage.registerId ?: return OfflineJournalPolicy.evaluate(null, KeyProtectionTier.SOFTWARE)
        val tier = storage.getKeyTier(registerId) ?: KeyProtectionTier.SOFTWARE
        // A stored time of zero or less counts as never synced.
        val lastSyncedAt = storage.lastSyncedAtMs.takeIf { it > 0 }?.let { Instant.ofEpochMilli(it) }
        return OfflineJournalPolicy.evaluate(lastSyncedAt, tier)
    }

    /**
     * Records both the sequence and the current time; offlineStatus reads only the time.
     */
    fun markJournalSyncedThrough(sequence: Long) {
        storage.lastSyncedSequence = sequence
        storage.lastSyncedAtMs = System.currentTimeMillis()
    }
}
