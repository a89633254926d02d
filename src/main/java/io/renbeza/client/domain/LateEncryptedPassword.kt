package io.renbeza.client.domain

import io.renbeza.client.fromCharArray
import io.renbeza.client.RenbezaKey
import io.renbeza.client.meta.util.copyAndWipeInts

/**
 * A [RenbezaPassword] to be encrypted.
 */
public class LateEncryptedPassword: RenbezaPassword {

    /**
     * Creates a password.
     *
     * @param password the password
     */
    public constructor(password: IntArray): super(password)

    /**
     * Creates a copy of a password.
     *
     * @param password the password to copy
     */
    public constructor(password: LateEncryptedPassword): this(password.password.copyAndWipeInts(true))

    /**
     * Creates a password.
     *
     * @param password password characters
     * @param clobber TRUE to clobber all entropy of [password]
     */
    public constructor(password: CharArray, clobber: Boolean = true): this(fromCharArray(password, clobber))

    /**
     * Encrypts a password by a [key].
     *
     * @param key the key
     * @return the encrypted password
     */
    public fun encrypt(key: RenbezaKey): EncryptedPassword = EncryptedPassword(key.encrypt(password), key)

}
