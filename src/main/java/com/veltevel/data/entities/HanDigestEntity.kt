package com.veltevel.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * HAN digests seen by the register, kept apart from the electronic journal.
 */
@Entity(tableName = "known_han_digests")
data class HanDigestEntity(
    @PrimaryKey
    val hanDigest: String,

    val firstSeenAt: Long,
    val lastSeenAt: Long,

    val registered: Boolean = false,

    /** PII: customer phone number linked to the digest. */
    val customerPhone: String? = null,
)
