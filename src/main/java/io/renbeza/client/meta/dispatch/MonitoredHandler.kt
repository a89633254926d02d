/*
 * Base for a named handler that owns a thread and two callback statistics. Its default methods
 * resolve the client through ClientRegistry, log the statistics and close once. close goes through
 * closeOnce, which always calls markClosing(true). Only when the handler was not already closed
 * does it freeze both statistics, log and report them; later calls return false.
 */
package io.renbeza.client.meta.dispatch

import android.util.Log
import android.util.Printer
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.Disposable
import io.renbeza.client.meta.util.Named
import java.io.Closeable

internal interface MonitoredHandler : Named, Closeable, Disposable {

    val threadNaming: Boolean

    val thread: Thread?

    val waitStats: CallbackStatistics

    val execStats: CallbackStatistics

    val client: RenbezaClient? get() = ClientRegistry.currentClient

    val log: Logger2? get() = client?.log

    /**
     * A handler with no thread counts as disposed, as does one whose thread has stopped.
     */
    override val disposed: Boolean get() = thread?.isAlive != true

    fun isStarted(): Boolean

    /** Callback statistics are recorded only when the client has stats options. */
    fun isStatsEnabled(): Boolean = client?.clientOptions?.statsOptions != null

    fun isClosed(): Boolean

    fun isReleased(): Boolean

    /**
     * Without a statLogger nothing is logged or dumped.
     */
    fun reportStats(dump: Boolean = true) {
        client?.statLogger?.let { clog ->

            fun log(stats: CallbackStatistics) {
                // The level follows the counters: warn 0 and count 3 gives DEBUG, any warning
                // gives WARN, and no calls at all gives VERBOSE.
                val level = when {
                    stats.warn > 0 -> Log.WARN
                    stats.count > 0 -> Log.DEBUG
                    else -> Log.VERBOSE
                }

                if (clog.isLoggable(level)) {
                    clog.log(clog.tag, level, clog.createEvent("POS callback %s stats: %s", stats.name, stats))
                }
            }

            log(waitStats)
            log(execStats)

            // The dump is written only if the logger accepts its own minimum level.
            if (dump && clog.isLoggable(clog.delegate.options.minLevel)) {
                dump(clog, "$name ")
            }
        }
    }

    fun closeOnce(dump: Boolean): Boolean {

        // Read before markClosing, so the first call still sees the handler as open and reports
        // once.
        val closed = isClosed()

        // mark that we are closing
        markClosing(true)

        return if (closed) false else {

            // mark the statistics as frozen
            waitStats.freeze()
            execStats.freeze()

            log?.log(Log.DEBUG, "Handler closed: %s", this)

            reportStats(dump)

            true
        }
    }

    fun markClosing(closing: Boolean)

    fun dump(log: Printer, tag: String)

    override fun close() {
        // Whenever closeOnce actually reports, isClosed() was false here, so dump is true.
        closeOnce(!isClosed())
    }
}
