/*
 * Builds Android Handler wrappers over a new looper thread, a given handler or looper, or an
 * Executor. It also checks whether a handler is alive, closes it if it is, and checks whether it
 * has started. A wrapper given no name is called "client-thread", and a missing handler or looper
 * means the main looper.
 */
package io.renbeza.client.meta.dispatch

import android.os.Handler
import android.os.Looper
import io.renbeza.client.meta.util.Disposable
import java.io.Closeable
import java.util.concurrent.Executor

object HandlerFactory2 {

    fun createLooperHandler(
        name: String?,
        threadNaming: Boolean,
        threadPriority: Int = Thread.NORM_PRIORITY,
    ): Handler = LooperHandler(newThread(name, threadPriority), threadNaming)

    fun handlerOf(
        name: String?,
        handler: Handler? = null,
        threadNaming: Boolean,
        disposeHandler: Boolean,
    ): Handler = DisposableHandler(
        name ?: "client-thread", handler ?: Handler(Looper.getMainLooper()), threadNaming, disposeHandler
    )

    fun looperOf(
        name: String?,
        looper: Looper? = null,
        threadNaming: Boolean,
        disposeLooper: Boolean,
    ): Handler = DisposableHandler(
        name ?: "client-thread", looper ?: Looper.getMainLooper(), threadNaming, disposeLooper
    )

    fun executorOf(
        name: String?,
        executor: Executor,
        threadNaming: Boolean,
        disposeExecutor: Boolean,
    ): Handler = ExecutorHandler(
        name ?: "client-thread", executor, threadNaming, disposeExecutor
    )

    /**
     * Null is never alive, a Disposable is alive until it is disposed, and any other handler is
     * alive while its looper's thread runs.
     */
    fun Handler?.isAlive(): Boolean {
        return when {
            this == null -> false
            this is Disposable -> !disposed
            else -> looper.thread.isAlive
        }
    }

    /**
     * Returns null for a handler that is not Closeable, true after closing a live one, and false
     * if it was no longer alive.
     */
    fun Handler?.closeIfAlive(): Boolean? {
        return when {
            this is Closeable -> if (isAlive()) {
                close()
                true
            } else {
                false
            }
            else -> null
        }
    }

    fun Handler.stable(): Boolean {
        return when {
            // Only a MonitoredHandler can report unstable, namely before it has started.
            this is MonitoredHandler -> isStarted()
            else -> true
        }
    }

}
