/*
 * Runs work on a wrapped handler's looper and tags each sent message with the handler's name, so
 * pending work can be dropped by that token. Statistics are resolved lazily, and closing can close
 * the wrapped handler or quit its looper before clearing its references.
 */
package io.renbeza.client.meta.dispatch

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log.ERROR
import io.renbeza.client.meta.util.formatDefault
import java.io.Closeable
import kotlin.LazyThreadSafetyMode.PUBLICATION

/**
 * A handler that can be disposed.
 */
internal class DisposableHandler(
        override val name: String,
        handler: Handler,
        override val threadNaming: Boolean,
        close: Boolean,
        waitStats: CallbackStatistics? = null,
        execStats: CallbackStatistics? = null
) : Handler(handler.looper), MonitoredHandler {

    init {
        if (handler is DisposableHandler)
            throw IllegalArgumentException("!$handler").withAppSwitchTraceOf()
    }

    /** Closing flag, set by [markClosing]. */
    @Volatile
    private var closing = false

    /**
     * PUBLICATION may build a value more than once under a race but keeps only one; the fallbacks
     * are the supplied object, then client's newStats, then a new instance.
     */
    private val waitStatsLazy = lazy(PUBLICATION) { waitStats ?: client?.newStats("wait") ?: CallbackStatistics("wait", Long.MAX_VALUE) }

    private val execStatsLazy = lazy(PUBLICATION) { execStats ?: client?.newStats("exec") ?: CallbackStatistics("exec", Long.MAX_VALUE) }

    private var handler: Handler? = handler

    /** If this handler runs on the main looper. */
    private val onMainLooper = looper == Looper.getMainLooper()

    /** If the stored handler, or else its looper, should be closed on dispose. */
    private val close = close && !onMainLooper

    /** True if active. */
    private val active = true

    /** NULL on dispose. */
    override var thread: Thread? = looper.thread
        private set

    constructor(name: String, looper: Looper, threadNaming: Boolean, close: Boolean) : this(name, Handler(looper), threadNaming, close)

    /**
     * Returns this when the caller has no looper or uses this one; otherwise makes a handler on
     * the caller's looper that shares the already-resolved statistics objects.
     */
    fun forCurrentLooper(): DisposableHandler {
        val looper = Looper.myLooper()
        return if (looper == null || looper == this.looper) this
        else DisposableHandler(name, Handler(looper), threadNaming, close, waitStats, execStats)
    }

    override val waitStats: CallbackStatistics get() = waitStatsLazy.value

    override val execStats: CallbackStatistics get() = execStatsLazy.value

    override fun markClosing(closing: Boolean) {
        this.closing = closing
    }

    override fun closeOnce(dump: Boolean): Boolean {
        if (!super.closeOnce(dump)) return false
        // Closes a Closeable handler, else quits the looper; this never happens on the main
        // looper, because close is false there.
        if (close) {
            val handler = handler
            if (handler is Closeable) {
                handler.close()
            } else {
                looper.quit()
            }
        }
        handler = null
        thread = null
        // Drops queued messages still tagged with name.
        removeCallbacksAndMessages(name)
        return true
    }

    override fun isClosed() = closing

    /** Drops every message of this handler that has not run yet. */
    fun drain() = removeCallbacksAndMessages(name)

    /**
     * True only on this handler's own looper thread.
     */
    override fun isReleased() = looper == Looper.myLooper()

    override fun isStarted() = active

    override fun sendMessageAtTime(msg: Message, time: Long): Boolean {
        if (disposed) {
            close()
            return false
        }
        // Overwrites obj with name so that drain and closeOnce can remove the message by token.
        msg.obj = name
        // A false result means the looper is exiting, so the handler closes itself.
        if (!super.sendMessageAtTime(msg, time)) {
            log?.log(ERROR, "Handler is dead: %s", this)
            close()
            return false
        }
        return true
    }

    override fun toString(): String {
        return formatDefault(this,
                if (onMainLooper) MainHandler else null,
                thread?.id,
                active
        )
    }

}
