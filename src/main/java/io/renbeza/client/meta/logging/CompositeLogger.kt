/*
 * Combines two Logger3 delegates into one: every log call is offered to each delegate, gated by
 * that delegate's own level settings, and close and flush are forwarded to whichever delegates
 * support them. Options are merged through MergedOptions, and iteration flattens nested composites
 * into their leaf loggers.
 */
package io.renbeza.client.meta.logging

import java.io.Closeable
import java.io.Flushable

internal class CompositeLogger(private val first: Logger3, private val second: Logger3) : Logger3, Iterable<Logger3>, Flushable, Closeable {
    private val firstLevelable = settingsOf(first.options)
    private val secondLevelable = settingsOf(second.options)
    /**
     * MergedOptions compares min and max levels using the first delegate's settings.
     */
    override val options: LogOptions2 = MergedOptions(firstLevelable, first.options, second.options)

    override fun iterator(): Iterator<Logger3> {
        val groups = mutableListOf<Logger3>()
        Flattener.collect(first, groups)
        Flattener.collect(second, groups)
        return groups.iterator()
    }

    private companion object Flattener {
        /**
         * Depth-first, first before second: for (A+B)+C the list is A, B, C.
         */
        fun collect(delegate: Logger3, collection: MutableList<Logger3>) {
            if (delegate is CompositeLogger) {
                collect(delegate.first, collection)
                collect(delegate.second, collection)
            } else {
                collection.add(delegate)
            }
        }
    }

    override fun log(
        scope: LogScope,
        tag: LogTag,
        message: String,
        throwable: Throwable?,
        vararg args: Any?
    ) {
        // Each check is independent, so one delegate may log while the other skips.
        if (scope.isLevelEnabled(tag.pid, firstLevelable)) {
            first.log(scope, tag, message, throwable, *args)
        }
        if (scope.isLevelEnabled(tag.pid, secondLevelable)) {
            second.log(scope, tag, message, throwable, *args)
        }
    }

    override fun close() {
        (first as? Closeable)?.close()
        (second as? Closeable)?.close()
    }

    override fun flush() {
        (first as? Flushable)?.flush()
        (second as? Flushable)?.flush()
    }

    override fun <T : Logger3> get(type: Class<T>) =
        first[type] ?: second[type]

    override fun toString() = "$first+$second"
}
