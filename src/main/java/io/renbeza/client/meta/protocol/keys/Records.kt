package io.renbeza.client.meta.protocol.keys

import android.os.PersistableBundle
import io.renbeza.client.meta.activity.TypedKeyFactory
import io.renbeza.client.meta.bundle3.BundleKey

/**
 * Keys of an echoed message record. Like the hashed keys (KeyHashes), each key is an int used in
 * its decimal form; the shared set makes a key registered twice throw.
 */
internal object Records {

    private val KEYS = HashSet<String>()

    object Entry {
        val ENTITY = key(4001, String::class.java)
        val MESSAGE_ID = key(4002, Int::class.java)
        val REQUEST_ID = key(4003, String::class.java)
        val IDENTIFIER = key(4004, String::class.java)
        val REQUEST_CODE = key(4005, Long::class.java)
        val CHUNK = key(4006, PersistableBundle::class.java)
        val EXTRAS = key(4007, PersistableBundle::class.java)
        val RETRY = key(4008, Int::class.java)
        val COMPATIBILITY = key(4009, String::class.java)
    }

    private fun <T> key(key: Int, type: Class<T>): BundleKey<T> = TypedKeyFactory.createIntKey(key, KEYS, type)
}
