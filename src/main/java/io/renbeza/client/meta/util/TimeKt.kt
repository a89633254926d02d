package io.renbeza.client.meta.util

/**
 * Null when not occurred; otherwise the epoch is formatted with ServerTimestamp.formatter.
 */
fun Moment<*>.formatOccurred() = epochMillis?.let { ServerTimestamp.formatter.format(it) }
inline fun now() = System.currentTimeMillis()
