/*
 * Shares one strong SecureRandom for filling arrays with random content. The copy helpers snapshot
 * an array before optionally overwriting the original in place. Fill functions return their
 * receiver, or null for a null array.
 */
package io.renbeza.client.meta.util

import java.security.SecureRandom

@JvmField
val random: SecureRandom = SecureRandom.getInstanceStrong()

fun ByteArray?.fillRandomBytes(): ByteArray? = this?.apply { random.nextBytes(this) }

/**
 * Returns a copy of the array; when [clobber] is set, the original is overwritten with random data.
 */
fun ByteArray.copyAndWipeBytes(clobber: Boolean): ByteArray = this.copyOf().also {
    if (clobber) {
        this.fillRandomBytes()
    }
}

/**
 * Each char is drawn from 0 until Char.MAX_VALUE, so that last value itself never appears.
 */
fun CharArray?.fillRandomChars(): CharArray? = this?.apply { forEachIndexed { index, _ ->
    this[index] = random.nextInt(Char.MAX_VALUE.toInt()).toChar()
      }
}

fun CharArray.copyAndWipeChars(clobber: Boolean): CharArray = this.copyOf().also {
    if (clobber) {
        this.fillRandomChars()
    }
}

fun IntArray?.fillRandomInts(): IntArray? = this?.apply { forEachIndexed { index, _ ->
    this[index] = random.nextInt()
}}

fun IntArray.copyAndWipeInts(clobber: Boolean): IntArray = this.copyOf().also {
    if (clobber) {
        this.fillRandomInts()
    }
}
