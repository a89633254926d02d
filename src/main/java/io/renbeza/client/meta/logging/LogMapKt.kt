/*
 * Makes a small insertion-ordered map; reads LevelHolder levels, with non-holders falling back or
 * counting as loggable.
 */
package io.renbeza.client.meta.logging

fun newMap(capacity: Int = 4) = LinkedHashMap<String, Any?>(capacity)



@ExperimentalLogging
fun Any?.resolveLevel(level: Int): Int = (this as? LevelHolder)?.level ?: level


@ExperimentalLogging
fun Any?.isLoggable(log: Logger2): Boolean {
    val level = (this as? LevelHolder)?.level
    return level == null || log.isLoggable(level)
}
