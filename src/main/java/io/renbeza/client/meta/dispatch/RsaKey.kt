/*
 * Holds an RSA public key's X.509-encoded bytes and encrypts byte, int or char input with one
 * lazily built PKCS#1 cipher. The key and the cipher are created on first use. Every encrypt
 * overload passes clobber as true, so input arrays are overwritten after encryption.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.fromCharArray
import io.renbeza.client.Descriptor
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.meta.util.copyAndWipeBytes
import io.renbeza.client.meta.util.fillRandomBytes
import io.renbeza.client.meta.util.fillRandomInts
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Objects
import javax.crypto.Cipher

internal class RsaKey(
        override val type: RenbezaKeyType,
        override val name: String,
        override val descriptor: ActionDescriptor,
        override val expires: Long,
        key: ByteArray
) : RenbezaKey {

    private val keyBytes = key.copyAndWipeBytes(true)

    private val publicKeyLazy = lazy {
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(this.keyBytes))
    }

    private val cipherLazy = lazy {
        // The cipher is initialised once in encrypt mode and then reused; doFinal returns it to
        // that state for the next call.
        Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, publicKey) }
    }

    internal val cipher: Cipher
        get() = cipherLazy.value

    internal fun encryptBytes(data: ByteArray, clobber: Boolean): ByteArray {
        // A Cipher is stateful, so calls share it under its own lock; input longer than the
        // modulus size minus 11 bytes makes doFinal throw.
        synchronized(cipher) {
            try {
                cipher.update(data)
                return cipher.doFinal()
            } finally {
                // This runs in finally, so the input is clobbered even when encryption throws.
                if (clobber) data.fillRandomBytes()
            }
        }
    }

    internal fun encryptInts(data: IntArray, clobber: Boolean): ByteArray {
        // Each int keeps only its low 8 bits, so 321 (0x141) becomes 65 (0x41).
        val bytes = ByteArray(data.size).also { for (i in data.indices) it[i] = data[i].toByte() }
        if (clobber) data.fillRandomInts()
        return encryptBytes(bytes, true)
    }

    val typedDescriptor: ActionDescriptor
        get() = descriptor

    override fun encrypt(data: CharArray): ByteArray {
        return encryptInts(fromCharArray(data, true), true)
    }

    override fun encrypt(data: ByteArray): ByteArray {
        return encryptBytes(data, true)
    }

    override fun encrypt(data: IntArray): ByteArray {
        return encryptInts(data, true)
    }


    override val key: ByteArray get() {
        // Returns a copy so callers cannot change the stored key bytes.
        return keyBytes.copyOf()
    }


    override val publicKey: PublicKey get() {
        return publicKeyLazy.value
    }


    override fun equals(other: Any?): Boolean =
            if (other !is RsaKey) false
            else if (this === other) true
            else name == other.name && type == other.type && descriptor == other.descriptor

    /**
     * Hashing only name and type stays consistent with equals, which also checks descriptor.
     */
    override fun hashCode(): Int =
            Objects.hash(name, type)

    override fun toString(): String =
            "$name:$type"

}
