package io.renbeza.client.domain

/**
 * The [password] part of [UsernamePassword] as code points: encrypted now ([EncryptedPassword])
 * or when sent ([LateEncryptedPassword]).
 */
sealed class RenbezaPassword(val password: IntArray)
