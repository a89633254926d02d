/*
 * Maps between numeric log levels and their names, bounded by min and max.
 */
package io.renbeza.client.meta.logging

interface Levels {

    fun levelOf(name: String, defaultLevel: Int? = this.defaultLevel): Int?

    fun nameOf(level: Int, pad: Boolean = false): String?

    val defaultLevel get() = Int.MIN_VALUE

    val min: Int

    val max: Int

}
