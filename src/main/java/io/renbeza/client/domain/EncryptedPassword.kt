package io.renbeza.client.domain

import io.renbeza.client.fromByteArray
import io.renbeza.client.fromHexArray
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.meta.util.copyAndWipeInts

/**
 * An encrypted [RenbezaPassword].
 */
public class EncryptedPassword: RenbezaPassword {

    /** The name of the password key. */
    public val name: String

    /**
     * Creates an encrypted password.
     *
     * @param password the password
     * @param name the name
     */
    public constructor(password: IntArray, name: String): super(password) {
        // The name identifies the password key, and this constructor does not check it.
        this.name = name
    }

    /**
     * Creates an encrypted password.
     *
     * @param encryptedPassword the encrypted password
     */
    public constructor(encryptedPassword: EncryptedPassword): this(encryptedPassword.password.copyAndWipeInts(true), encryptedPassword.name)

    /**
     * The bytes are converted first, then the name is taken from the key. A key that is not a
     * password key throws IllegalArgumentException.
     */
    @JvmOverloads
    public constructor(encryptedPassword: ByteArray, key: RenbezaKey, clobber: Boolean = true): this(fromByteArray(encryptedPassword, clobber), Companion.name(key))

    /**
     * Unlike the key overloads, any name is accepted here without checking a key type.
     */
    public constructor(password: ByteArray, name: String, clobber: Boolean = true): this(fromByteArray(password, clobber), name)

    /**
     * Creates an encrypted password.
     *
     * @param encryptedPassword the encrypted password in hexadecimal encoding
     * @param key the password key
     */
    @JvmOverloads
    public constructor(encryptedPassword: CharArray, key: RenbezaKey, clobber: Boolean = true): this(fromHexArray(encryptedPassword, clobber), Companion.name(key))

    /**
     * Clobber defaults to true, so the caller's array is handed over for wiping unless false is
     * passed.
     */
    @JvmOverloads
    public constructor(encryptedPassword: IntArray, key: RenbezaKey, clobber: Boolean = true): this(encryptedPassword.copyAndWipeInts(clobber), Companion.name(key))

    public companion object {

        /** Gets the name of a [RenbezaKeyTypes.PASSWORD] key. */
        public fun name(key: RenbezaKey): String {
            // Only password keys carry a usable name here. Any other type fails below with "!"
            // plus the key.
            if (key.type == RenbezaKeyTypes.PASSWORD) {
                return key.name
            }
            throw IllegalArgumentException("!$key")
        }

    }

}
