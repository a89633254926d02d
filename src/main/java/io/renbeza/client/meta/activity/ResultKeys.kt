package io.renbeza.client.meta.activity

import android.os.PersistableBundle
import io.renbeza.client.meta.bundle3.BundleKey

/**
 * Keys of a terminal result bundle (BundleMapper.configuredTerminalOf): the terminal id, the
 * configured terminal (protocol 2.0 on), and for older protocols the acquirer, AIDs and
 * cancellation reference. Like the hashed keys (KeyHashes), each key is an int used in its decimal
 * form; the set makes a key registered twice throw.
 */
internal object ResultKeys {

    private val KEYS = HashSet<String>()

    private fun <T> key(key: Int, type: Class<T>): BundleKey<T> = TypedKeyFactory.createIntKey(key, KEYS, type)

    val TERMINAL = key(7200, String::class.java)
    val CONFIGURED_TERMINAL = key(7201, PersistableBundle::class.java)
    val ACQUIRER = key(7202, PersistableBundle::class.java)
    val AIDS = key(7203, PersistableBundle::class.java)
    val CANCELLATION_REFERENCE = key(7204, String::class.java)
}
