package io.renbeza.client.meta.dispatch

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import io.renbeza.client.meta.util.formatDefault

/**
 * Starts a handler thread with the given name (a default name when null) and Java thread
 * priority.
 */
internal fun newThread(name: String?, threadPriority: Int = Thread.NORM_PRIORITY): HandlerThread =
    HandlerThread(name ?: "renbeza-handler").apply {
        priority = threadPriority
        start()
    }

/**
 * A [MonitoredHandler] on its own handler thread; closing it quits the thread's looper. Subclasses
 * may hand the messages on elsewhere (an executor, a coroutine dispatcher).
 */
internal open class LooperHandler(
    handlerThread: HandlerThread,
    override val threadNaming: Boolean
) : Handler(handlerThread.looper), MonitoredHandler {

    constructor(name: String, threadNaming: Boolean) : this(newThread(name), threadNaming)

    override val name: String = handlerThread.name

    /** Closing flag, set by [markClosing]. */
    @Volatile
    private var closing = false

    private val waitStatsLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { client?.newStats("wait") ?: CallbackStatistics("wait", Long.MAX_VALUE) }

    private val execStatsLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { client?.newStats("exec") ?: CallbackStatistics("exec", Long.MAX_VALUE) }

    /** Null once closed. */
    override var thread: Thread? = handlerThread
        protected set

    override val waitStats: CallbackStatistics get() = waitStatsLazy.value

    override val execStats: CallbackStatistics get() = execStatsLazy.value

    override fun markClosing(closing: Boolean) {
        this.closing = closing
    }

    override fun closeOnce(dump: Boolean): Boolean {
        if (!super.closeOnce(dump)) return false
        looper.quitSafely()
        thread = null
        return true
    }

    override fun isClosed() = closing

    override fun isStarted() = thread?.isAlive == true

    /** True only when called on this handler's own thread. */
    override fun isReleased() = looper == Looper.myLooper()

    /** Runs the runnable, dropping (and logging) anything it throws. */
    protected fun runQuietly(runnable: Runnable) {
        try {
            runnable.run()
        } catch (e: Throwable) {
            log?.log(5, e, "Handler runnable failed: %s", this)
        }
    }

    override fun toString(): String = formatDefault(this, name, thread?.id, closing)
}
