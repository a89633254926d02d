/*
 * Holds a Logger3 with a base tag and level and creates Logger2 instances for scopes from them
 * through the log package's factory; tag and level are mutable and read at each createLogger call.
 */
package io.renbeza.client.meta.logging

import java.io.Flushable
import io.renbeza.client.meta.log.LoggerFactory as LoggerFactoryImpl
import io.renbeza.client.meta.log.LogTagger

class LoggerFactory @JvmOverloads constructor(
    val delegate: Logger3,
    var tag: String = DEFAULT_TAG,
    var level: Int = delegate.options.minLevel
) : Flushable {

    /**
     * Builds the stored tag by joining baseTag and the child's text through the shared tag pool.
     */
    constructor(
        delegate: Logger3,
        baseTag: String = DEFAULT_TAG,
        tag: Any? = null,
        level: Int = delegate.options.minLevel
    ) : this(delegate, LogTagger.pool.buildFullTag(baseTag = baseTag, childTag = tag?.toString()), level)

    @JvmOverloads
    fun createLogger(scope: LogScope, tag: String? = null, level: Int = this.level): Logger2 {
        return LoggerFactoryImpl.createLogger(scope, this.tag, tag, level, delegate)
    }

    override fun flush() {
        val d = delegate
        // Errors from the delegate's flush are swallowed.
        if (d is Flushable) try {
            d.flush()
        } catch (ignored: Throwable) {
        }
    }

    override fun toString(): String {
        return "Factory[delegate: $delegate; tag: $tag; level: $level=${delegate.options.levels.nameOf(level)}]"
    }

}
