package io.renbeza.client.meta.util

/**
 * Null when not occurred; otherwise the epoch is formatted with ServerTimestamp.format.
 */
fun Moment<*>.formatOccurred() = epochMillis?.let { ServerTimestamp.format(it) }
inline fun now() = System.currentTimeMillis()
