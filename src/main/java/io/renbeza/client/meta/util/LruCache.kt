/*
 * Holds at most limit keys in insertion order, each with the time of its last put and an optional
 * value; all access to the map is synchronized on the instance.
 */
package io.renbeza.client.meta.util

class LruCache<K>(private val limit: Int = 64) {

    private val emptyPair = Pair<Long, Any?>(0, null)
    private val entries = LinkedHashMap<K, Pair<Long, Any?>>()

    fun describe(verbose: Boolean): String = synchronized(this) {
        when {
            verbose -> entries.entries.joinToString(", ", "${entries.size}=[", "]", transform = EntryFormatter)
            else -> "${entries.size}=${entries.keys}"
        }
    }

    fun put(key: K, value: Any? = null): Pair<Long, Any?> = synchronized(this) {
        val stale = entries.put(key, System.currentTimeMillis() to value)
        // A put adds at most one key, so dropping the first entry restores the limit; with limit
        // 64, the 65th distinct key evicts the earliest inserted.
        if (entries.size > limit) {
            val it = entries.entries.iterator()
            it.next()
            it.remove()
        }
        stale
    } ?: emptyPair

    fun clear() = synchronized(this) {
        entries.clear()
    }

    fun containsKey(key: K): Boolean = synchronized(this) {
        entries.keys.contains(key)
    }

    override fun toString(): String {
        return describe(true)
    }

}
