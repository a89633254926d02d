package io.renbeza.client.meta.logging

interface LogHolder {

    val log: Logger2

    /**
     * Both getters read from log on every call instead of keeping a copy.
     */
    val tag: String get() {
        return log.tag
    }

    val level: Int get() {
        return log.level
    }

    /**
     * Returns [log] if this level is non-null and loggable, otherwise null.
     */
    fun Int?.logIfEnabled(): Logger2? {
        return if (this != null && log.isLoggable(this)) log else null
    }

}
