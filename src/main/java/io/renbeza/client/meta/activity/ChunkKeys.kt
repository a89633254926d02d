package io.renbeza.client.meta.activity

import io.renbeza.client.meta.bundle3.BundleKey

/**
 * Keys of the chunk fields of a list bundle. Like the hashed keys (KeyHashes), each key is an int
 * used in its decimal form. The list items sit under the indices 0, 1, ... of the same bundle
 * (BundleCodec write/readList), so the chunk keys are negative and never meet an item index.
 */
internal object ChunkKeys {

    private val KEYS = HashSet<String>()

    private fun <T> key(key: Int, type: Class<T>): BundleKey<T> = TypedKeyFactory.createIntKey(key, KEYS, type)

    val chunk = key(-1, Int::class.javaObjectType)
    val start = key(-2, Int::class.javaObjectType)
    val end = key(-3, Int::class.javaObjectType)
    val last = key(-4, Boolean::class.javaObjectType)
    val capped = key(-5, Boolean::class.javaObjectType)
    val increasing = key(-6, Boolean::class.javaObjectType)
    val mode = key(-7, Int::class.javaObjectType)
    val count = key(-8, Int::class.javaObjectType)
    val total = key(-9, Int::class.javaObjectType)

    // The list reader of BundleMapper names the same fields so.
    val OFFSET = start
    val COUNT = count
    val TOTAL = total
    val COMPLETE = last
    val TRUNCATED = capped
    val ORDERED = increasing
    val VOLUME = mode
}
