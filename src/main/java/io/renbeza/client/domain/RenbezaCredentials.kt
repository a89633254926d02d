package io.renbeza.client.domain

/**
 * Credentials to log in at Renbeza, with an optional [unlockToken] that unlocks a locked account.
 */
abstract class RenbezaCredentials(val unlockToken: CharArray?) {

    /** A copy of these credentials with [unlockToken]. */
    abstract fun withUnlockToken(unlockToken: CharArray?): RenbezaCredentials

}
