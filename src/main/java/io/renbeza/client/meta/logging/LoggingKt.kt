/*
 * Shared logging defaults and a lookup of a Logger2's delegate by Logger3 type.
 */
@file:JvmName("Logging")
@file:JvmMultifileClass

package io.renbeza.client.meta.logging

const val DEFAULT_TAG = "renbeza"

const val DEFAULT_LEVEL = 5

const val DEFAULT_SEPARATOR = "-"

inline fun <T: Logger3> Logger2.findDelegate(clazz: Class<T>): T? {
    return delegate.get(clazz)
}
