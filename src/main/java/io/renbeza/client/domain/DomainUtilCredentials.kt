/*
 * Builds UsernamePassword credentials through UsernamePassword.of, either from encrypted password
 * bytes with a RenbezaKey or a key name, or from a plain CharArray password. Each overload passes
 * its arguments through unchanged, and the unlock token defaults to null.
 */
@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

import io.renbeza.client.RenbezaKey

/**
 * Encrypted-password variants pair the bytes with either a RenbezaKey or a key name, and clobber
 * defaults to true.
 */
fun usernamePasswordOf(username: CharArray, encryptedPassword: ByteArray, key: RenbezaKey, clobber: Boolean = true, unlockToken: CharArray? = null) =
    UsernamePassword.of(username, encryptedPassword, key, clobber, unlockToken)

fun usernamePasswordOf(username: CharArray, encryptedPassword: ByteArray, name: String, clobber: Boolean = true, unlockToken: CharArray? = null) =
    UsernamePassword.of(username, encryptedPassword, name, clobber, unlockToken)

/**
 * This plain-password overload takes a key but has no clobber parameter.
 */
fun usernamePasswordOf(username: CharArray, password: CharArray, key: RenbezaKey, unlockToken: CharArray? = null) =
    UsernamePassword.of(username, password, key, unlockToken)

fun usernamePasswordOf(username: CharArray, password: CharArray, clobber: Boolean = true, unlockToken: CharArray? = null) =
    UsernamePassword.of(username, password, clobber, unlockToken)

/**
 * credentials + token delegates to withUnlockToken.
 */
operator fun RenbezaCredentials.plus(unlockToken: CharArray) =
    withUnlockToken(unlockToken)
