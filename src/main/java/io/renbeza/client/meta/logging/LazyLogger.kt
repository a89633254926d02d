package io.renbeza.client.meta.logging

/**
 * Base class for lazy loggers that create the logger instance on first log access.
 */
abstract class LazyLogger : LogHolder {
    @Volatile
    private var cachedLog: Logger2? = null

    override val tag: String
        get() = log.tag

    override val level: Int
        get() = log.level

    /**
     * A cached logger whose scope is disposed is replaced; without a lock, racing threads may each
     * create one, and the last write wins.
     */
    final override val log: Logger2
        get() = cachedLog
            ?.takeIf { o -> !o.scope.disposed }
            ?: createLog().also { l -> cachedLog = l }

    /**
     * Disposes the cached logger's scope if present.
     */
    fun disposeCache() {
        // Only marks the scope as disposed; the next log access rebuilds it.
        cachedLog?.scope?.dispose()
    }

    /**
     * Creates the logger instance; called when no live cached logger exists.
     */
    abstract fun createLog(): Logger2

    override fun toString(): String = cachedLog?.toString() ?: ""
}
