package io.renbeza.client.meta.model.keys.header

import android.os.PersistableBundle
import io.renbeza.client.meta.activity.TypedKeyFactory
import io.renbeza.client.meta.bundle3.BundleKey

/**
 * Keys of a message record (BundleCodec write/readTransaction). Like the hashed keys (KeyHashes),
 * each key is an int used in its decimal form; the shared set makes a key registered twice throw.
 */
internal object HeaderKeys {

    private val KEYS = HashSet<String>()

    private fun <T> key(key: Int, type: Class<T>): BundleKey<T> = TypedKeyFactory.createIntKey(key, KEYS, type)

    val entity = key(1, String::class.java)
    val messageId = key(2, Int::class.javaObjectType)
    val uuid = key(3, String::class.java)
    val identifier = key(4, String::class.java)
    val requestCode = key(5, Long::class.javaObjectType)
    val chunk = key(6, PersistableBundle::class.java)
    val created = key(7, Long::class.javaObjectType)
    val retry = key(8, Int::class.javaObjectType)
    val compatibility = key(9, String::class.java)
}
