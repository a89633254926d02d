/*
 * A looper handler that forwards each posted Runnable to a coroutine dispatcher, as long as it
 * holds both a context and a dispatcher. Closing it clears both.
 */
package io.renbeza.client.meta.dispatch

import android.os.Looper
import android.os.Message
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

internal class CoroutineHandler(
    public var context: CoroutineContext?,
    public var dispatcher: CoroutineDispatcher?,
    name: String,
    threadNaming: Boolean,
) : LooperHandler(name, threadNaming) {

    public var quitting: Boolean = false

    override fun closeOnce(dump: Boolean): Boolean {
        var quitted = false
        // Context and dispatcher are cleared only when the base close actually took place. After
        // that, incoming messages fall through to close().
        if (super.closeOnce(dump)) {
            quitted = true
            context = null
            dispatcher = null
        }

        return quitted
    }

    override fun dispatchMessage(message: Message) {
        val runnable = message.callback
        if (runnable != null) {
            val currentContext = context
            val currentDispatcher = dispatcher
            if (currentContext != null && currentDispatcher != null) {
                // If dispatch throws, the error is logged at priority 6 and the runnable runs here
                // instead, then the handler closes. A message without a callback, or one that
                // arrives after the fields were cleared, also just closes the handler.
                try {
                    currentDispatcher.dispatch(currentContext, runnable)
                    return
                } catch (e: Exception) {
                    log?.let { log ->
                        log.log(6, e, "Coroutine handler dispatch exception: %s", this)
                    }
                    runQuietly(runnable)
                }
            }
        }

        close()
    }

    override fun isStarted(): Boolean {
        return quitting
    }

    override fun isReleased(): Boolean {
        return !disposed && looper != Looper.myLooper()
    }
}
