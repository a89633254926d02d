package com.veltevel.compliance.crypto

import android.content.Context
import android.provider.Settings
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Software-layer wrap of an already wrapped key, using an AES-GCM key derived
 * with PBKDF2.
 *
 * A fresh random salt is generated for every wrap and stored alongside the
 * result in [DoubleWrappedKey]. The PBKDF2 password combines the ANDROID_ID
 * with the per-installation secret from [AppInstallSecretStore].
 *
 * Configuration:
 *   - Algorithm  : PBKDF2WithHmacSHA256
 *   - Iterations : 120 000
 *   - Derived key: 256-bit AES key
 */
private const val PBKDF2_ITERATIONS = 120_000
private const val DERIVED_KEY_LENGTH_BITS = 256
private const val TRANSFORMAT = "AES/GCM/NoPadding"
private const val GCM_TAG_LENGTH_BITS = 128

object SecondaryEncryptionLayer {

    fun applySecondaryWrap(context: Context, innerWrapped: WrappedKey): DoubleWrappedKey {
        // A fresh 16-byte salt gives every wrap its own derived key. The salt is stored with the
        // result because unwrapping has to derive the same key again.
        val salt = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
        val derivedKey = deriveKey(context, salt)
        val cipher = Cipher.getInstance(TRANSFORMAT)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(derivedKey, "AES"))
        val outerCiphertext = cipher.doFinal(serializeInner(innerWrapped))
        // No IV was passed to init, so the cipher chose one. It is read back here and stored,
        // because decryption needs it.
        val outerIv = cipher.iv
        return DoubleWrappedKey(outerCiphertext = outerCiphertext, outerIv = outerIv, salt = salt)
    }

    fun removeSecondaryWrap(context: Context, doubleWrapped: DoubleWrappedKey): WrappedKey {
        val derivedKey = deriveKey(context, doubleWrapped.salt)
        val cipher = Cipher.getInstance(TRANSFORMAT)
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(derivedKey, "AES"),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, doubleWrapped.outerIv)
        )
        // If the derived key differs (another ANDROID_ID, install secret or salt) or the data was
        // altered, the GCM tag check fails and this throws.
        val innerBytes = cipher.doFinal(doubleWrapped.outerCiphertext)
        return deserializeInner(innerBytes)
    }

    @Suppress("HardwareIds")
    private fun deriveKey(context: Context, salt: ByteArray): ByteArray {
        // The fallback string and the ':' join below are part of the password. Changing either
        // makes existing wraps unreadable.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "fallback-no-android-id"
        val installSecret = AppInstallSecretStore.getOrCreate(context)
        // PBKDF2 password: ANDROID_ID and install secret joined by ':'
        val password = "$androidId:$installSecret".toCharArray()
        val spec = PBEKeySpec(password, salt, PBKDF2_ITERATIONS, DERIVED_KEY_LENGTH_BITS)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return factory.generateSecret(spec).encoded
    }

    private fun serializeInner(w: WrappedKey): ByteArray {
        // Format: [iv_length_byte][iv][ciphertext]
        val out = java.io.ByteArrayOutputStream()
        // Only the low 8 bits are written, so the IV must be at most 255 bytes.
        out.write(w.iv.size)
        out.write(w.iv)
        out.write(w.ciphertext)
        return out.toByteArray()
    }

    private fun deserializeInner(bytes: ByteArray): WrappedKey {
        // Masking reads the length byte as unsigned, so the byte -128 becomes 128.
        val ivLen = bytes[0].toInt() and 0xFF
        val iv = bytes.copyOfRange(1, 1 + ivLen)
        val ciphertext = bytes.copyOfRange(1 + ivLen, bytes.size)
        return WrappedKey(ciphertext = ciphertext, iv = iv)
    }
}
