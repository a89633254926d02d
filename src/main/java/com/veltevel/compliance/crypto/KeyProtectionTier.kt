/*
 * Storage tiers for keys, from StrongBox through TEE to software.
 */
package com.veltevel.compliance.crypto

enum class KeyProtectionTier {
    STRONGBOX,
    TEE,
    SOFTWARE,
}
