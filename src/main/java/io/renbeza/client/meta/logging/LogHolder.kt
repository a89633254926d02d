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
     * Returns [log] if [level] is non-null and loggable, otherwise null.
     */
    fun logIfEnabled(level: Int?): Logger2? {
        return if (level != null && log.isLoggable(level)) log else null
    }

}
