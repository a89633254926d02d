package com.veltevel.compliance.crypto

import android.util.Base64
import java.security.KeyStore
import java.security.Signature
import java.security.interfaces.RSAPublicKey

/**
 * Transaction signing utility backed by Android Keystore.
 *
 * Signs with the RSA private key stored under a given Keystore alias and
 * verifies with the matching certificate's public key.
 *
 * Signing string format:
 *   date | time | receipt_no | amount | prev_sig_or_GENESIS
 */
object TransactionSigner {

    private const val PROVIDER = "AndroidKeyStore"
    private const val SIG_ALG = "SHA256withRSA"

    /** The previous-signature value used for the very first receipt in a chain. */
    const val GENESIS_PREV = "GENESIS"

    /**
     * Builds the signing string from the 4 transaction fields plus prev-sig.
     *
     * @param prevSignature  Base64 sig of the immediately previous receipt, or GENESIS_PREV
     */
    fun buildSigningString(
        date: String,
        time: String,
        receiptNo: String,
        amount: String,
        prevSignature: String
    ): String = "$date|$time|$receiptNo|$amount|$prevSignature"

    /**
     * Signs [signingString] with the private key stored under [keyAlias].
     * @return Base64 (NO_WRAP) encoded RSA signature
     */
    fun sign(keyAlias: String, signingString: String): String {
        // A software-tier key is used when the alias is held there; otherwise the Keystore.
        // A missing alias or a non-private-key entry makes this cast throw. Unlike verify, sign
        // passes the exception on.
        val privateKey = SoftwareKeyVault.privateKey(keyAlias) ?: run {
            val keyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
            (keyStore.getEntry(keyAlias, null) as KeyStore.PrivateKeyEntry).privateKey
        }
        val sig = Signature.getInstance(SIG_ALG)
        sig.initSign(privateKey)
        // Verification only succeeds if the same string is rebuilt byte for byte, including the
        // previous signature.
        sig.update(signingString.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the signature on one line so it can serve as prevSignature for the next
        // receipt.
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }

    /**
     * Verifies that [signatureB64] was produced over [signingString] by [keyAlias]'s
     * private key, using the public key of the entry's certificate. Returns false on any error.
     */
    fun verify(keyAlias: String, signingString: String, signatureB64: String): Boolean {
        return try {
            val publicKey = (SoftwareKeyVault.publicKey(keyAlias) ?: run {
                val keyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
                val entry = keyStore.getEntry(keyAlias, null) as KeyStore.PrivateKeyEntry
                entry.certificate.publicKey
            }) as RSAPublicKey
            val sig = Signature.getInstance(SIG_ALG)
            sig.initVerify(publicKey)
            sig.update(signingString.toByteArray(Charsets.UTF_8))
            sig.verify(Base64.decode(signatureB64, Base64.NO_WRAP))
        } catch (e: Exception) {
            // A missing alias, bad Base64 or wrong key all return false, the same result as a
            // non-matching signature.
            false
        }
    }

}
