/*
 * Gets or creates a key-encryption key (KEK) under an alias and reports which tier holds it.
 * Callers make a DEK with generateDek, seal data with encrypt, and store the DEK wrapped by the
 * KEK through wrapDek. unwrapDek and then decrypt reverse these steps. Every cipher here is
 * AES-GCM with a 128-bit tag, and decryption must be given back the IV that encryption chose.
 */
package com.veltevel.compliance.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

private const val AES_GCM = "AES/GCM/NoPadding"
private const val GCM_TAG_LENGTH_BITS = 128
private const val KEK_PROVIDER = "AndroidKeyStore"

/**
 * Envelope encryption: a random DEK encrypts the data and is itself wrapped by a KEK held in the Android Keystore.
 */
object EnvelopeKeyManager {

    /**
     * An alias that already exists reports TEE (Keystore) or SOFTWARE (software tier) without
     * regenerating the key.
     */
    fun getOrCreateKek(alias: String): KeyProtectionTier {
        // The software vault is checked first, so an alias held there reports SOFTWARE even if the
        // Keystore also has it.
        if (SoftwareKeyVault.hasKey(alias)) return KeyProtectionTier.SOFTWARE
        // If the Keystore fails to load, this gives null and the lookup falls through to
        // generation.
        val keyStore = runCatching { java.security.KeyStore.getInstance(KEK_PROVIDER).apply { load(null) } }.getOrNull()
        if (keyStore?.containsAlias(alias) == true) return KeyProtectionTier.TEE
        return generateKekWithFallback(alias)
    }

    private fun generateKekWithFallback(alias: String): KeyProtectionTier {
        // Attempts run in this order, and the first one that generates without throwing gives the
        // tier returned.
        val attempts = listOf(
            KeyProtectionTier.STRONGBOX to true,
            KeyProtectionTier.TEE to false,
        )
        for ((tier, useStrongBox) in attempts) {
            try {
                generateKekKey(alias, useStrongBox)
                return tier
            } catch (_: Exception) {
                // try next tier
            }
        }
        // This runs only after both attempts threw: the KEK is made in software. If that throws
        // too, the exception propagates.
        SoftwareKeyVault.generateSecretKey(alias)
        return KeyProtectionTier.SOFTWARE
    }

    private fun generateKekKey(alias: String, strongBox: Boolean) {
        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEK_PROVIDER)
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).apply {
            setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            setKeySize(256)
            // With false, the key is still made by AndroidKeyStore, just without the StrongBox
            // request.
            setIsStrongBoxBacked(strongBox)
        }
        keyGen.init(builder.build())
        keyGen.generateKey()
    }

    fun generateDek(): SecretKey {
        // 32 random bytes give a 256-bit AES key that lives in app memory, not in the Keystore.
        val dekBytes = ByteArray(32)
        SecureRandom().nextBytes(dekBytes)
        return SecretKeySpec(dekBytes, KeyProperties.KEY_ALGORITHM_AES)
    }

    fun wrapDek(kekAlias: String, dek: SecretKey): WrappedKey {
        // The KEK is looked up in the software vault, then in the Keystore. If the alias is in
        // neither, getKey gives null and the cast throws.
        val kek = SoftwareKeyVault.secretKey(kekAlias) ?: run {
            val keyStore = java.security.KeyStore.getInstance(KEK_PROVIDER).apply { load(null) }
            keyStore.getKey(kekAlias, null) as SecretKey
        }
        val cipher = Cipher.getInstance(AES_GCM)
        // No IV is passed, so the cipher generates one, and it is read back from cipher.iv for the
        // result.
        cipher.init(Cipher.ENCRYPT_MODE, kek)
        val ciphertext = cipher.doFinal(dek.encoded)
        return WrappedKey(ciphertext = ciphertext, iv = cipher.iv)
    }

    fun unwrapDek(kekAlias: String, wrapped: WrappedKey): SecretKey {
        val kek = SoftwareKeyVault.secretKey(kekAlias) ?: run {
            val keyStore = java.security.KeyStore.getInstance(KEK_PROVIDER).apply { load(null) }
            keyStore.getKey(kekAlias, null) as SecretKey
        }
        val cipher = Cipher.getInstance(AES_GCM)
        // The IV must be the one stored at wrap time. If the tag check fails, for example with the
        // wrong KEK or an altered ciphertext, doFinal throws.
        cipher.init(Cipher.DECRYPT_MODE, kek, GCMParameterSpec(GCM_TAG_LENGTH_BITS, wrapped.iv))
        val dekBytes = cipher.doFinal(wrapped.ciphertext)
        return SecretKeySpec(dekBytes, KeyProperties.KEY_ALGORITHM_AES)
    }

    /**
     * The result reuses WrappedKey as a plain pair of ciphertext and IV for data sealed under the
     * DEK.
     */
    fun encrypt(dek: SecretKey, plaintext: ByteArray): WrappedKey {
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.ENCRYPT_MODE, dek)
        val ciphertext = cipher.doFinal(plaintext)
        return WrappedKey(ciphertext = ciphertext, iv = cipher.iv)
    }

    fun decrypt(dek: SecretKey, wrapped: WrappedKey): ByteArray {
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.DECRYPT_MODE, dek, GCMParameterSpec(GCM_TAG_LENGTH_BITS, wrapped.iv))
        return cipher.doFinal(wrapped.ciphertext)
    }
}
