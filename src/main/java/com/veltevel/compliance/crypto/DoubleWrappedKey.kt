/*
 * Holds an outer ciphertext with its IV and a salt.
 */
package com.veltevel.compliance.crypto

data class DoubleWrappedKey(
    val outerCiphertext: ByteArray,
    val outerIv: ByteArray,
    val salt: ByteArray,
)
