package com.veltevel.data.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One signed event of the electronic journal. Entries of a register form a
 * chain: each entry carries the signature of the one before it.
 */
@Entity(
    tableName = "electronic_journal",
    indices = [
        Index("registerId"),
        Index("sequenceNumber"),
        Index("signature"),
        Index("syncedAtMs"),
        Index("createdAtMs"),
    ],
)
/**
 * Leave id at 0 for new rows so Room assigns one on insert. createdAtMs is set when the object is
 * built, not when it is stored. The indices are not unique, so the schema allows two entries of
 * one register with the same sequence number or signature. Changing a stored entry's signature
 * breaks the next entry's prevSignature link.
 */
data class ElectronicJournalEntry(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val registerId: String,

    /** Position of the entry in its register's chain. */
    val sequenceNumber: Long,

    val eventType: String,

    val eventDate: String,

    val eventTime: String,

    val receiptNo: String,

    /** Decimal rendered as string. */
    val amount: String,

    /** Signature of the previous journal entry of the same register. */
    val prevSignature: String,

    /** Signature over `signingString`. */
    val signature: String,

    val keyTier: String,

    /** The exact string that was signed. */
    val signingString: String,

    /** Event payload as JSON; encrypted when `payloadEncrypted` is set. */
    val payloadJson: String,

    val payloadEncrypted: Boolean = false,

    /** IV of the encrypted payload, base64; null for a plain payload. */
    val payloadIvB64: String? = null,

    val isTrainingMode: Boolean = false,
    val isVoid: Boolean = false,
    val isReturn: Boolean = false,
    val isReprint: Boolean = false,
    val drawerOpened: Boolean = false,
    val hasDiscount: Boolean = false,
    val discountAmount: String = "0",

    val employeeId: String? = null,
    val clientTxnId: String? = null,

    /** Sequence number of the entry this one corrects, if any. */
    val correctsSequence: Long? = null,

    /** null until synced; otherwise a Unix-ms timestamp. */
    val syncedAtMs: Long? = null,

    val createdAtMs: Long = System.currentTimeMillis(),
)
