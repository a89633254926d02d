/*
 * Provides one shared handler on the main looper, created lazily, for posting delayed work and
 * cancelling it.
 */
package io.renbeza.client.meta.dispatch

import android.os.Looper
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.schedule
import kotlin.LazyThreadSafetyMode

internal object MainHandler : Named {
    private const val MAIN_NAME = "main"

    @Suppress("DEPRECATION")
    private val threadId by lazy(LazyThreadSafetyMode.PUBLICATION) { Looper.getMainLooper().thread.id }
    private val handler by lazy { DisposableHandler(MAIN_NAME, Looper.getMainLooper(), false, false) }

    fun drain() = handler.drain()

    fun postDelayed(delay: Long?, log: Logger2? = null, name: String? = null, block: () -> Unit) =
        when {
            // A null or negative delay schedules nothing and returns null.
            delay == null || delay < 0L -> null
            else -> run {
                handler.schedule(delay, log, name, block = block)
            }
        }
    fun cancel(runnable: Runnable?) = handler.removeCallbacksAndMessages(runnable)
    fun cancelAll() = handler.removeCallbacksAndMessages(MAIN_NAME)

    val main get() = handler
    val mainId get() = threadId
    override fun toString() = MAIN_NAME
    override val name get() = MAIN_NAME
}
