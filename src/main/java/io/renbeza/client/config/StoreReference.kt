/*
 * Wraps a store identifier together with its form and whether it may be null. The factory checks
 * the raw value against the chosen StoreReferenceType and throws IllegalArgumentException on a
 * mismatch. It then casts the value unchecked to T. Equality compares all three fields, while the
 * hash uses only the reference.
 */
package io.renbeza.client.config

import io.renbeza.client.domain.Store
import io.renbeza.client.ifNotAvailable

class StoreReference<T>(val reference: T, val type: StoreReferenceType, val nullable: Boolean) {

    companion object Factory {

        @JvmStatic
        @JvmOverloads
        fun <T> of(reference: Any?, type: StoreReferenceType, nullable: Boolean = true): StoreReference<T> {
            // a store reference is never nullable
            var nullable = nullable

            val target = when(type) {
                // A Store forces nullable to false whatever the caller passed; the other types
                // keep the argument.
                StoreReferenceType.STORE -> if (reference is Store) reference.also { nullable = false } else throw IllegalArgumentException("!store: '$reference'")
                StoreReferenceType.STORE_ID -> if (reference is Long) reference else throw IllegalArgumentException("!store id: '$reference'")
                // The ifNotAvailable block throws, so a string it treats as unavailable is
                // rejected; the partner case works the same way.
                StoreReferenceType.ACQUIRER_STORE_ID -> if (reference is String) reference.ifNotAvailable { throw IllegalArgumentException("!acquirer store id") } else throw IllegalArgumentException("!acquirer store id: '$reference'")
                StoreReferenceType.PARTNER_ID -> if (reference is String) reference.ifNotAvailable { throw IllegalArgumentException("!partner store id") } else throw IllegalArgumentException("!partner store id: '$reference'")
            } as T

            return StoreReference(target, type, nullable)
        }

    }

    override fun equals(other: Any?): Boolean = other === this || other is StoreReference<*> && reference == other.reference && type == other.type && nullable == other.nullable

    override fun hashCode() = reference.hashCode()

    override fun toString(): String = toString(false)

    /**
     * Example: a nullable STORE_ID of 42 prints as 42?, or as STORE_ID:42? with the type included.
     */
    fun toString(includeType: Boolean) = "${if (includeType) "${type}:" else ""}${reference}${if (nullable) "?" else ""}"

}
