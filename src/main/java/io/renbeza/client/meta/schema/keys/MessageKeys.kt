package io.renbeza.client.meta.schema.keys

import io.renbeza.client.meta.activity.TypedKeyFactory
import io.renbeza.client.meta.bundle3.BundleKey

/**
 * Keys of a localised message bundle. Like the hashed keys (KeyHashes), each key is an int used in
 * its decimal form; the set makes a key registered twice throw.
 */
internal object MessageKeys {

    private val KEYS = HashSet<String>()

    private fun <T> key(key: Int, type: Class<T>): BundleKey<T> = TypedKeyFactory.createIntKey(key, KEYS, type)

    val ID = key(6000, String::class.java)
    val TEXT = key(6001, String::class.java)
    val LANGUAGE = key(6002, String::class.java)
    val DETAILS = key(6003, String::class.java)
}
