package io.renbeza.client.meta.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import io.renbeza.client.meta.logging.Logger2
import java.util.ArrayDeque
import java.util.concurrent.Executors

/**
 * Work run off the caller's thread: tasks given the same key run one after another, in the order
 * given, each on a pooled thread that carries the given thread name while the task runs.
 */
private object KeyedRunner {

    private val pool = Executors.newCachedThreadPool()

    private val queues = HashMap<String, ArrayDeque<Pair<String, Runnable>>>()

    fun run(key: String, threadName: String, task: Runnable) {
        val start = synchronized(queues) {
            val queue = queues[key]
            if (queue != null) {
                queue.add(threadName to task)
                false
            } else {
                queues[key] = ArrayDeque<Pair<String, Runnable>>().also { it.add(threadName to task) }
                true
            }
        }
        if (start) pool.execute { drain(key) }
    }

    private fun drain(key: String) {
        while (true) {
            val (name, task) = synchronized(queues) {
                val queue = queues[key] ?: return
                queue.peek() ?: run {
                    queues.remove(key)
                    return
                }
            }
            val thread = Thread.currentThread()
            val previous = thread.name
            thread.name = name
            try {
                task.run()
            } catch (t: Throwable) {
                Log.e(name, key, t)
            } finally {
                thread.name = previous
                synchronized(queues) { queues[key]?.poll() }
            }
        }
    }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs [action] on a thread named [threadName], after the tasks already given under [id]. */
fun scheduleNamed(id: String, threadName: String, action: () -> Unit) =
    KeyedRunner.run(id, threadName, Runnable(action))

/** Runs [block] on a thread named [threadName], after the tasks already given under [key]. */
fun schedule(key: String, threadName: String, block: () -> Unit) = scheduleNamed(key, threadName, block)

/** Runs [block] on a thread named [threadName], after the tasks already given under [threadId]. */
fun postDelayed(threadId: String, threadName: String, block: () -> Unit) = scheduleNamed(threadId, threadName, block)

/**
 * Posts [block] to this handler after [delay] ms, named [name] for the log.
 * @return the posted runnable (to cancel it), or null when the handler's looper is gone.
 */
fun Handler.schedule(delay: Long, log: Logger2? = null, name: String? = null, block: () -> Unit): Runnable? {
    val r = Runnable(block)
    return if (postDelayed(r, delay)) r else {
        log?.log(Log.WARN, "Cannot schedule %s in %d ms: %s", name, delay, this)
        null
    }
}

/** Posts [block] to this handler; an exception thrown by [block] is logged, not rethrown. */
fun Handler.postSafely(block: () -> Unit): Boolean = post {
    try {
        block()
    } catch (e: Exception) {
        Log.e("Handler", "posted block failed on $this", e)
    }
}

/** Posts [block] to this handler after [timeout] ms under [token], so that it can be removed by that token. */
fun Handler.scheduleTimeout(timeout: Long, name: String? = null, token: Any? = null, block: () -> Unit): Boolean =
    postAtTime(block, token ?: name, SystemClock.uptimeMillis() + timeout)

/** Runs [block] off the caller's thread, after the tasks already given for this name and [tag]. */
fun Named.runKeyed(tag: String, block: () -> Unit) = scheduleNamed("$name:$tag", "$name-$tag", block)

/** Runs [block] on the main thread after [delay] ms. */
fun runAfter(delay: Long, block: () -> Unit): Boolean = mainHandler.postDelayed(block, delay)

/** Runs [block] on the main thread, after what is already queued there. */
fun runAsync(block: () -> Unit): Boolean = mainHandler.post(block)

/** Thread and handler helpers for the receivers and the pinger. */
object ThreadScheduler {

    /** Runs [block] off the caller's thread, after the tasks already given under the same [lock]. */
    fun run(lock: Named, block: () -> Unit) = scheduleNamed(lock.name, lock.name, block)

    /** Runs [r] off the caller's thread, after the tasks already given under the same [key]. */
    fun runOnKey(key: Any, tag: String, r: Runnable) = KeyedRunner.run("$key", "$key-$tag", r)

    /** The handler given as [handlerOrLooper], else null. */
    fun handlerFrom(handlerOrLooper: Any?): Handler? = handlerOrLooper as? Handler

    /** The looper of a handler, or the looper given as [handlerOrLooper], else null. */
    fun looperFrom(handlerOrLooper: Any): Looper? = when (handlerOrLooper) {
        is Handler -> handlerOrLooper.looper
        is Looper -> handlerOrLooper
        else -> null
    }

    /** Whether [handler] runs on the main thread. */
    fun isMainThread(handler: Handler): Boolean = handler.looper == Looper.getMainLooper()

    /**
     * Posts [r] to [handler] after [timeout] ms under [action], so removing the action's callbacks
     * cancels it; [key] names it in the log.
     * @return [r], or null when it could not be posted.
     */
    fun scheduleTimeout(handler: Handler, timeout: Long, log: Logger2?, key: String, action: Any?, r: Runnable): Runnable? =
        if (handler.postAtTime(r, action, SystemClock.uptimeMillis() + timeout)) r else {
            log?.log(Log.WARN, "Cannot schedule %s in %d ms: %s", key, timeout, handler)
            null
        }

    /** Posts [r] to [handler]. */
    fun post(handler: Handler, r: Runnable): Boolean = handler.post(r)
}

/** Runs a task off the caller's thread under a path of id and thread name. */
object PathRenderer {

    /** Runs [task] on a thread named [threadName], after the tasks already given under [id]. */
    fun buildPath(id: String, threadName: String, task: Runnable) = KeyedRunner.run(id, threadName, task)
}
