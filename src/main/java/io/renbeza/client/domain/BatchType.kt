/*
 * Wraps one alphanumeric character as a batch type and keeps one shared instance per character in
 * a concurrent cache. The of factories validate the character before caching. Equality and hash
 * depend only on the character.
 */
package io.renbeza.client.domain

import io.renbeza.client.fromHexArray
import java.util.concurrent.ConcurrentHashMap

/**
 * The type of a batch.
 */
@Suppress("unused")
class BatchType(val type: Char) {

    /**
     * Decodes '0' followed by the type with fromHexArray, and uses -1 if that throws.
     */
    @Deprecated("As of 1.7.1, this cannot be reliably used", ReplaceWith("type"))
    val ordinal: Int = try { fromHexArray(charArrayOf('0', type))[0].toInt() } catch (e: Throwable) { -1 }

    companion object Types {

        @JvmField
        val instances = ConcurrentHashMap<Char, BatchType>(16, 1.0f)

        @JvmStatic
        fun of(type: Char): BatchType {

            // ':', '[' and '{' are the characters just after '9', 'Z' and 'z', so the bounds are
            // exclusive.
            require('0' <= type && type < ':'  /* [0-9] */
                    ||  'A' <= type && type < '[' /* [A-Z] */
                    ||  'a' <= type && type < '{' /* [a-z] */) { "!$type" }

            // Under a race the factory lambda may run twice, but only one instance stays mapped
            // and is returned.
            return instances.getOrPut(type) { BatchType(type) }
        }

        @Deprecated("As of 1.7.1, use of(char)", ReplaceWith("of(char)"))
        @JvmStatic
        fun of(type: Int): BatchType {
            // Uses the first hex digit; for example, 26 gives "1a" and so type '1'.
            return of(Integer.toHexString(type)[0])
        }

        @JvmStatic
        fun of(type: String?): BatchType? {
            // Null or blank strings give null; otherwise only the first character counts.
            if (type.isNullOrBlank()) {
                return null
            }
            return of(type[0])
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is BatchType)
            return false
        if (other === this)
            return true
        return type == other.type
    }

    override fun hashCode(): Int = type.hashCode()

    override fun toString(): String = type.toString()

}
