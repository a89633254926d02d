package io.renbeza.client.meta.protocol.keys.headers

import android.os.PersistableBundle
import io.renbeza.client.meta.activity.TypedKeyFactory
import io.renbeza.client.meta.bundle3.BundleKey

/**
 * Keys of the request header and of its nested payment bundle. Like the hashed keys (KeyHashes),
 * each key is an int used in its decimal form; the shared set makes a key registered twice throw.
 */
internal object HeaderKeys {

    private val KEYS = HashSet<String>()

    private fun <T> key(key: Int, type: Class<T>): BundleKey<T> = TypedKeyFactory.createIntKey(key, KEYS, type)

    val REQUEST_ID = key(5001, String::class.java)
    val PAYMENT = key(5002, PersistableBundle::class.java)
    val LANGUAGE = key(5003, String::class.java)
    val AMOUNT_ISO_CODES = key(5004, Boolean::class.java)
    val BATCH_TYPE = key(5005, String::class.java)
    val RECEIPT = key(5006, String::class.java)
    val APPLICATION_IDS = key(5007, PersistableBundle::class.java)
    val CARD_SELECTION = key(5008, Boolean::class.java)
    val APP_TITLE = key(5009, String::class.java)
    val APP_TEXT = key(5010, String::class.java)
    val APP_TITLES = key(5011, Any::class.java)
    val APP_TEXTS = key(5012, Any::class.java)
}
