/*
 * Returns the alias of an RSA-2048 signing key. It reuses a key already in AndroidKeyStore or the
 * software vault, or else creates one on the best tier it can reach: StrongBox, then TEE, then
 * software. The caller supplies persistTier and readTier, so the tier chosen at creation is kept
 * outside this object and read back on later calls.
 */
package com.veltevel.compliance.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore

internal object KeystoreTierManager {
    private const val KEY_SIZE = 2048
    private const val ALGORITHM = "RSA"
    private const val PROVIDER = "AndroidKeyStore"

    fun getOrCreateSigningKey(
        keyAlias: String,
        persistTier: (KeyProtectionTier) -> Unit,
        readTier: () -> KeyProtectionTier?,
    ): TieredKeyResult {
        // Null when there is no AndroidKeyStore at all; then only the software tier can hold keys.
        val keyStore = runCatching { KeyStore.getInstance(PROVIDER).apply { load(null) } }.getOrNull()
        if (keyStore?.containsAlias(keyAlias) == true || SoftwareKeyVault.hasKey(keyAlias)) {
            // A stored key with no recorded tier is reported as SOFTWARE.
            val tier = readTier() ?: KeyProtectionTier.SOFTWARE
            return TieredKeyResult(keyAlias, tier)
        }
        // persistTier runs only after generation succeeds. The SOFTWARE branch makes the key in
        // software (SoftwareKeyVault), and if that fails the exception propagates.
        return try {
            generateKey(keyAlias, strongBox = true)
            persistTier(KeyProtectionTier.STRONGBOX)
            TieredKeyResult(keyAlias, KeyProtectionTier.STRONGBOX)
        } catch (_: Exception) {
            try {
                // This runs when the StrongBox attempt throws, or when its persistTier call
                // throws. In the second case, a key is generated again under the same alias.
                generateKey(keyAlias, strongBox = false)
                persistTier(KeyProtectionTier.TEE)
                TieredKeyResult(keyAlias, KeyProtectionTier.TEE)
            } catch (_: Exception) {
                SoftwareKeyVault.generateSigningKey(keyAlias)
                persistTier(KeyProtectionTier.SOFTWARE)
                TieredKeyResult(keyAlias, KeyProtectionTier.SOFTWARE)
            }
        }
    }

    /**
     * Keys use SHA-256 digests with PKCS#1 v1.5 signature padding.
     */
    private fun generateKey(alias: String, strongBox: Boolean) {
        val generator = KeyPairGenerator.getInstance(ALGORITHM, PROVIDER)
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setKeySize(KEY_SIZE)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .setIsStrongBoxBacked(strongBox)
            .build()
        generator.initialize(spec)
        generator.generateKeyPair()
    }
}
