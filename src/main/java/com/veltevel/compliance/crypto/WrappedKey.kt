package com.veltevel.compliance.crypto

/**
 * Ciphertext and IV of the inner key wrap.
 */
data class WrappedKey(
    val ciphertext: ByteArray,
    val iv: ByteArray
)
