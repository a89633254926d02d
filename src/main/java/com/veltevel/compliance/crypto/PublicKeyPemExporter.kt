/*
 * Exports the public half of an RSA key as PEM text. loadPublicKey checks the software vault
 * first, then the AndroidKeyStore certificate. toPem base64-encodes the key's encoded form into
 * 64-character lines between the BEGIN and END PUBLIC KEY markers.
 */
package com.veltevel.compliance.crypto

import android.util.Base64
import java.security.KeyStore
import java.security.PublicKey
import java.security.interfaces.RSAPublicKey

internal object PublicKeyPemExporter {
    private const val LINE_WIDTH = 64
    private const val PROVIDER = "AndroidKeyStore"

    fun exportPem(keyAlias: String): String? {
        val publicKey = loadPublicKey(keyAlias) ?: return null
        return toPem(publicKey)
    }

    fun loadPublicKey(keyAlias: String): RSAPublicKey? { return try {
        // A vault key that isn't RSA returns null without the Keystore being checked.
        SoftwareKeyVault.publicKey(keyAlias)?.let { return it as? RSAPublicKey }
        val keyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
        if (!keyStore.containsAlias(keyAlias)) return null
        val entry = keyStore.getEntry(keyAlias, null) as? KeyStore.PrivateKeyEntry ?: return null
        entry.certificate?.publicKey as? RSAPublicKey
    } catch (_: Exception) {
        null
    } }

    fun toPem(publicKey: PublicKey): String {
        val b64 = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
        val body = b64.chunked(LINE_WIDTH).joinToString("\n")
        return "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----\n"
    }
}
