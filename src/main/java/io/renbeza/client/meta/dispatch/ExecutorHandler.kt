/*
 * Runs the runnable of each posted Message on an Executor instead of on the looper thread. The
 * constructor stores the executor, and a later close clears it, which can also shut the pool down.
 * Once the executor is gone, any dispatch of a runnable closes the handler again, and plain
 * messages without a runnable are logged and dropped.
 */
package io.renbeza.client.meta.dispatch

import android.os.Looper
import android.os.Message
import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor

/**
 * A handler that dispatches the [Message.callback] runnables of its messages to an [Executor].
 */
internal class ExecutorHandler : LooperHandler {

    private val shutdownOnClose: Boolean
    private var executor: Executor?
    private val started: Boolean

    constructor(
            name: String,
            dispatcherPool: Executor,
            transferThreadName: Boolean,
            closePool: Boolean
    ) : super(name, transferThreadName) {
        this.shutdownOnClose = closePool
        this.executor = dispatcherPool
        // True only when the executor is a ThreadPoolExecutor whose maximum pool size is 1; any
        // other Executor gives false.
        this.started = getService()?.let { it as? ThreadPoolExecutor }?.maximumPoolSize == 1
    }

    override fun closeOnce(dump: Boolean): Boolean {
        if (super.closeOnce(dump)) {
            // Runs only when the superclass close reports true. shutdownNow interrupts running
            // tasks and drops queued ones, so a pool passed with closePool false stays usable by
            // others.
            if (shutdownOnClose) {
                getService()?.shutdownNow()
            }
            // Dropping the reference makes every later dispatch skip execution and go straight to
            // close().
            executor = null
            return true
        }
        return false
    }

    fun getService(): ExecutorService? = executor as? ExecutorService

    /**
     * @return `super.getDisposed() || service is [ExecutorService] && service.isShutdown`
     */
    override val disposed: Boolean get() =
            super.disposed || getService()?.isShutdown == true

    /**
     * @return whether the executor is a thread pool with a single thread
     */
    override fun isStarted(): Boolean =
            started

    /**
     * @return `!getDisposed() && looper != Looper.myLooper()`
     */
    override fun isReleased(): Boolean =
            !disposed && (looper != Looper.myLooper())

    override fun dispatchMessage(msg: Message) {
        // Only runnables can be dispatched to the executor
        if (msg.callback != null) {
            executor?.also {
                try {
                    it.execute(msg.callback)
                    return
                } catch (ex: RejectedExecutionException) {
                    log?.log(Log.ERROR, ex, "Executor handler dispatch exception: %s", this)
                    // A rejected runnable still runs, on the calling thread, and then falls
                    // through to close(), so the handler shuts itself after the first rejection.
                    runQuietly(msg.callback)
                }
            }
            close()
        } else {
            log?.log(Log.ERROR, "Executor handler can only dispatch runnables, not messages: %s -> %s", msg, this)
        }
    }
}
