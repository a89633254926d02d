/*
 * Builds TypedKeys, turning an int into its decimal string name; an optional set records names
 * already used.
 */
package io.renbeza.client.meta.activity

import io.renbeza.client.meta.bundle3.BundleKey

internal object TypedKeyFactory {

    fun createStringKey(key: Int, set: MutableSet<String>?) =
        this.createKey(
            set = set,
            key = "$key",
            type = String::class.java,
        )

    /**
     * createIntKey(42, null, T) gives key "42" of type T; a null set skips the check.
     */
    fun <T> createIntKey(key: Int, set: MutableSet<String>?, type: Class<T>) =
        this.createKey(
            set = set,
            key = "$key",
            type = type,
        )

    fun <T> createKey(
        key: String,
        set: MutableSet<String>?,
        type: Class<T>
    ): BundleKey<T> {

        // Each key may only be registered once in the given set.
        if (set?.add(key) == false) throw IllegalStateException("$key != $set")

        return TypedKey(
            key = key,
            type = type,
        )
    }
}
