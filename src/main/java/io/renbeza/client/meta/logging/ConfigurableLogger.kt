/*
 * Keeps tag and level in the shared factory and builds each logger through it with a fresh scope.
 * Changing tag or level disposes the cached logger's scope first, so the next access through
 * LazyLogger's log builds a new logger.
 */
package io.renbeza.client.meta.logging

/**
 * Base class for loggers that support configuration of tag, level, and converters.
 */
open class ConfigurableLogger(
    val factory: LoggerFactory,
    private val converters: Map<Class<*>, ValueFormatter>? = null
) : LazyLogger() {
    final override val tag: String
        get() = factory.tag

    final override val level: Int
        get() = factory.level

    /**
     * Sets the tag for this logger.
     */
    fun setTag(tag: String) {
        // An unchanged value leaves the cached logger alive.
        if (tag != this.tag) {
            disposeCache()
            factory.tag = tag
        }
    }

    /**
     * Sets the level for this logger.
     */
    fun setLevel(level: Int) {
        if (level != this.level) {
            disposeCache()
            factory.level = level
        }
    }

    final override fun createLog() =
        factory.createLogger(newScope())

    open fun newScope(): ScopedLevelable = LoggerScope(converters)

    inner class LoggerScope(override val converters: Map<Class<*>, ValueFormatter>?) : ScopedLevelable {
        private var levelable: Levelable? = null
        override var disposed: Boolean = false
        override val levelSettings: Levelable? get() = levelable
        override fun setLevelable(levelable: Levelable?) {
            // A levelable whose level equals the factory level is ignored and the previous one
            // kept; null always clears it.
            if (levelable == null || levelable.level != factory.level) {
                this.levelable = levelable
            }
        }

        override fun withConverters(converters: Map<Class<*>, ValueFormatter>): LoggerScope =
            when {
                // Empty or equal converters reuse this scope rather than creating another.
                converters.isEmpty() || converters == this.converters -> this
                else -> LoggerScope(converters)
            }

        override fun dispose() {
            // Once set, LazyLogger stops reusing the logger that holds this scope.
            disposed = true
        }

        override fun toString() = if (disposed) "<>" else "[]"
    }
}
