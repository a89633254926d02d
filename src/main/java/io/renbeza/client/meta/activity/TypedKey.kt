/*
 * Pairs a key string with its value class; toString returns the key.
 */
package io.renbeza.client.meta.activity

import io.renbeza.client.meta.bundle3.BundleKey

internal data class TypedKey<T>(
    override val key: String,
    override val type: Class<T>,
): BundleKey<T> {

    override fun toString() = key
}
