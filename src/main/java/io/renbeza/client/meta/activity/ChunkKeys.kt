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

    // The list reader of BundleMapper names the same fields so, position for position of
    // ChunkedList2.Chunk(chunk, start, end, capped, last, volume, increasing).
    val OFFSET = chunk
    val COUNT = start
    val TOTAL = end
    val TRUNCATED = capped
    val COMPLETE = last
    val VOLUME = mode
    val ORDERED = increasing
}
