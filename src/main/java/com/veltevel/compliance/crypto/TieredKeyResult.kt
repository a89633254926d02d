/*
 * Holds a key alias together with its KeyProtectionTier as one immutable value.
 */
package com.veltevel.compliance.crypto

data class TieredKeyResult(
    val alias: String,
    val tier: KeyProtectionTier
)
