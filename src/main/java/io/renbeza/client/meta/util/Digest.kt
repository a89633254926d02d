/*
 * Converts hex text to and from byte and int arrays through Hex, compares collections and maps by
 * their contents, and builds SHA-256 digests from byte chunks, skipping any null chunk. The salted
 * variants hash the value's bytes followed by the salt's UTF-8 bytes in one digest, so a null salt
 * gives the plain hash of the value.
 */
package io.renbeza.client.meta.util

import java.nio.charset.Charset
import java.security.MessageDigest

fun String?.decodeBytes(): ByteArray? {
    return if (this != null) Hex.decodeHex(this) else null
}

fun String?.decodeString(charset: Charset = Charsets.UTF_8): String? {
    return if (this != null) this.decodeBytes()?.let { String(it, charset) } else null
}

fun ByteArray?.toEncodedString(clobber: Boolean = false): String? {
    // fillRandomBytes runs only after the hex text is built, so the returned string reflects the
    // array's contents before that call.
    return if (this == null) null else Hex.bytesToHex(this).also { if (clobber) this.fillRandomBytes() }
}

fun IntArray?.toEncodedString(clobber: Boolean = false): String? {
    return if (this == null) null else Hex.intsToHex(this).also { if (clobber) this.fillRandomInts() }
}

fun <T> Iterable<T>?.sameElements(other: Iterable<T>?): Boolean {
    // A null receiver or argument counts as an empty list, so null matches any empty collection.
    val a = this ?: emptyList()
    val b = other ?: emptyList()
    // Same instance?
    if (a === b) return true
    // A direct equality will usually avoid all the rest.
    if (a is List<*> && b is List<*>) return a == b
    if (a is Set<*> && b is Set<*>) return a == b
    // Exact element count must match to even get into this odd territory.
    if (a is Collection<*> && b is Collection<*>) {
        if (a.size != b.size) return false
        return a.zip(b).all { it.first == it.second }
    }
    // Otherwise compare as lists.
    return a.toList() == b.toList()
}

fun <K, V> Map<K, V>?.sameEntries(other: Map<K, V>?): Boolean {
    // Two entry sets take the Set branch, so order does not matter; for example {a=1, b=2} matches
    // {b=2, a=1}.
    return (this?.entries).sameElements(other?.entries)
}

fun List<String>?.decodeAll(): Array<ByteArray?>? {
    return if (this == null) null else Array(this.size) { this[it].decodeBytes() }
}

fun Iterable<ByteArray?>.sha256(): ByteArray {
    return MessageDigest.getInstance("SHA-256").let { instance ->
        for (e in this) {
            if (e != null) {
                instance.update(e)
            }
        }
        instance.digest()
    }
}

fun sha256Chunks(value: ByteArray?, vararg values: ByteArray?): ByteArray {
    return MessageDigest.getInstance("SHA-256").let { instance ->
        if (value != null) instance.update(value)
        for (e in values) if (e != null) instance.update(e)
        instance.digest()
    }
}

fun String.sha256Salted(salt: String? = null): ByteArray {
    return sha256Chunks(
        toByteArray(),
        salt?.toByteArray(),
    )
}

fun ByteArray.sha256Salted(salt: String? = null): ByteArray {
    return sha256Chunks(
        this,
        salt?.toByteArray(),
    )
}

fun IntArray.sha256Salted(salt: String? = null): ByteArray {
    return sha256Chunks(
        ByteArray(size).also { bytes ->
            var j = 0
            for (i in this) {
                // toByte keeps only the low 8 bits, so 256 and 0 contribute the same byte to the
                // digest.
                bytes[j] = i.toByte()
                j++
            }
        },
        salt?.toByteArray(),
    )
}
