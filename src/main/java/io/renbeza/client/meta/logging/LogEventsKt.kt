package io.renbeza.client.meta.logging

/** Logs the event [block] makes at [level], when there is a logger and it logs at that level. */
inline fun Logger2?.tryLog(level: Int, block: Logger2.() -> LogEvent?) {
    if (this != null && isLoggable(level)) block()?.let { log(level, it) }
}

/** The level of [defaults] (else [level]), kept within its default minimum and maximum when they are set. */
fun levelOf(defaults: LevelDefaults?, level: Int): Int {
    var result = defaults?.logLevel ?: level
    defaults?.defaultMin()?.let { if (result < it) result = it }
    defaults?.defaultMax()?.let { if (result > it) result = it }
    return result
}
