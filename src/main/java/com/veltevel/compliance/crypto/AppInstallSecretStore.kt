/*
 * Returns a per-install secret kept in private shared preferences under install_secret. The first
 * call creates it as the lowercase hex SHA-256 digest of 32 random bytes, which is a 64-character
 * string, and every later call returns the stored value.
 */
package com.veltevel.compliance.crypto

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom

internal object AppInstallSecretStore {
    fun getOrCreate(context: Context): String {
        val prefs = context.getSharedPreferences("flint_compliance_secure", Context.MODE_PRIVATE)
        val existing = prefs.getString("install_secret", null)
        if (existing != null) return existing
        val seed = ByteArray(32)
        SecureRandom().nextBytes(seed)
        val digest = MessageDigest.getInstance("SHA-256").digest(seed)
        val secret = digest.joinToString("") { "%02x".format(it) }
        prefs.edit().putString("install_secret", secret).apply()
        return secret
    }
}
