/*
 * Describes a named, typed key with public key, expiry and raw bytes, encrypting byte, char or int
 * arrays.
 */
package io.renbeza.client

import java.security.PublicKey

interface RenbezaKey
{
    val descriptor : Descriptor
    val name : String
    val type : RenbezaKeyType
    val publicKey : PublicKey
    val expires : Long
    val key : ByteArray

    fun encrypt( data : ByteArray ) : ByteArray
    fun encrypt( data : CharArray ) : ByteArray
    fun encrypt( data : IntArray ) : ByteArray
}
