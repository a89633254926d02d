package com.veltevel.compliance.crypto

import android.content.Context
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The SOFTWARE key tier: when the Android Keystore cannot make a key (no StrongBox, no TEE, or no
 * AndroidKeyStore provider at all), the register's RSA signing key and its KEK are made in software
 * and kept under the same aliases in the app's no-backup files. Entries from this tier carry keyTier
 * SOFTWARE, get the secondary DEK wrap and the audit flag ([OfflineJournalPolicy]).
 */
internal object SoftwareKeyVault {
    private const val DIR = "journal_keys"

    @Volatile
    private var dir: File? = null

    fun attach(context: Context) {
        if (dir == null) dir = File(context.applicationContext.noBackupFilesDir, DIR)
    }

    private fun file(alias: String, ext: String): File? = dir?.let { File(it, "$alias.$ext") }

    fun hasKey(alias: String): Boolean =
        file(alias, "key")?.exists() == true || file(alias, "kek")?.exists() == true

    /** RSA-2048 pair; signing uses SHA256withRSA (PKCS#1 v1.5) like the Keystore tiers. */
    fun generateSigningKey(alias: String) {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048, SecureRandom()) }.generateKeyPair()
        write(alias, "pub", pair.public.encoded)
        write(alias, "key", pair.private.encoded)
    }

    fun privateKey(alias: String): PrivateKey? = read(alias, "key")?.let {
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(it))
    }

    fun publicKey(alias: String): PublicKey? = read(alias, "pub")?.let {
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(it))
    }

    /** 256-bit AES KEK. */
    fun generateSecretKey(alias: String) {
        val raw = ByteArray(32).also { SecureRandom().nextBytes(it) }
        write(alias, "kek", raw)
    }

    fun secretKey(alias: String): SecretKey? = read(alias, "kek")?.let { SecretKeySpec(it, "AES") }

    private fun write(alias: String, ext: String, bytes: ByteArray) {
        val d = dir ?: throw IllegalStateException("software key store not attached")
        if (!d.exists() && !d.mkdirs()) throw IllegalStateException("cannot create $d")
        val target = File(d, "$alias.$ext")
        val tmp = File(d, "$alias.$ext.tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(target)) throw IllegalStateException("cannot store key $alias")
    }

    private fun read(alias: String, ext: String): ByteArray? =
        file(alias, ext)?.takeIf { it.exists() }?.readBytes()
}
