package io.renbeza.client.meta.schema.keys

import android.os.PersistableBundle
import io.renbeza.client.meta.activity.TypedKeyFactory
import io.renbeza.client.meta.bundle3.BundleKey

/**
 * Keys of a failure bundle (the failure key of a message): the codes, origin and texts of the
 * failure, and its localised message (MessageKeys). Like the hashed keys (KeyHashes), each key is an
 * int used in its decimal form; the set makes a key registered twice throw.
 */
internal object FailureKeys {

    private val KEYS = HashSet<String>()

    private fun <T> key(key: Int, type: Class<T>): BundleKey<T> = TypedKeyFactory.createIntKey(key, KEYS, type)

    val CODE = key(6100, Int::class.javaObjectType)
    val DETAILED_CODE = key(6101, Int::class.javaObjectType)
    val ORIGIN = key(6102, String::class.java)
    val MESSAGE = key(6103, String::class.java)
    val ID = key(6104, String::class.java)
    val VERSION = key(6105, String::class.java)
    val LOCALIZED = key(6106, PersistableBundle::class.java)
}
