/*
 * Credentials made of a username char array and a password wrapper, with an optional unlock token
 * held by the RenbezaCredentials base. The factory overloads pick the wrapper. Encrypted bytes
 * with a key or a name become EncryptedPassword. A plain char array becomes LateEncryptedPassword,
 * or is encrypted at once when a key is given. withUnlockToken builds a new instance only when the
 * token actually changes, copying the password wrapper through copyWithUnlockToken.
 */
package io.renbeza.client.domain

import io.renbeza.client.RenbezaKey
import kotlin.jvm.JvmStatic

class UsernamePassword @JvmOverloads constructor(
        val username: CharArray,
        val password: RenbezaPassword,
        unlockToken: CharArray? = null,
) : RenbezaCredentials(unlockToken) {

    /**
     * Arrays are compared by content, not by reference; the nullable contentEquals treats two null
     * unlock tokens as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is UsernamePassword) return false
        return when {
            other === this -> true
            else -> this.username.contentEquals(other.username)
                    && this.password == other.password
                    && this.unlockToken.contentEquals(other.unlockToken)
        }
    }

    /**
     * Hashes only the username content, which equal instances always share, so this stays
     * consistent with equals.
     */
    override fun hashCode(): Int {
        return username.contentHashCode()
    }

    /**
     * A null token, or one with the same content as the current token, returns this unchanged; any
     * other token yields a copy.
     */
    override fun withUnlockToken(unlockToken: CharArray?): RenbezaCredentials {
        return if (unlockToken != null && !this.unlockToken.contentEquals(unlockToken)) {
            UsernamePassword.copyWithUnlockToken(this, unlockToken)
        } else this
    }

    companion object Factory {

        @JvmStatic
        @JvmOverloads
        fun of(username: CharArray, encryptedPassword: ByteArray, key: RenbezaKey, clobber: Boolean = true, unlockToken: CharArray? = null): UsernamePassword {
            return UsernamePassword(username, EncryptedPassword(encryptedPassword, key, clobber), unlockToken)
        }

        @JvmStatic
        @JvmOverloads
        fun of(username: CharArray, encryptedPassword: ByteArray, name: String, clobber: Boolean = true, unlockToken: CharArray? = null): UsernamePassword {
            return UsernamePassword(username, EncryptedPassword(encryptedPassword, name, clobber), unlockToken)
        }

        @JvmStatic
        @JvmOverloads
        fun of(username: CharArray, password: CharArray, clobber: Boolean = true, unlockToken: CharArray? = null): UsernamePassword {
            return UsernamePassword(username, LateEncryptedPassword(password, clobber), unlockToken)
        }

        @JvmStatic
        @JvmOverloads
        fun of(username: CharArray, password: CharArray, key: RenbezaKey, unlockToken: CharArray? = null): UsernamePassword {
            // Encrypts the plain password with the key immediately and wraps the resulting bytes,
            // with no clobber flag.
            return UsernamePassword(username, EncryptedPassword(key.encrypt(password), key), unlockToken)
        }

        /**
         * The new instance shares the source's username array rather than copying it.
         */
        fun copyWithUnlockToken(credentials: UsernamePassword, unlockToken: CharArray): UsernamePassword {
            // The when must be exhaustive, so EncryptedPassword and LateEncryptedPassword must
            // cover every RenbezaPassword. Each gets a fresh copy-constructed wrapper.
            val password = when (val password = credentials.password) {
                is EncryptedPassword -> EncryptedPassword(password)
                is LateEncryptedPassword -> LateEncryptedPassword(password)
            }
            return UsernamePassword(
                    username = credentials.username,
                    password = password,
                    unlockToken = unlockToken,
            )
        }

    }

}
