/*
 * Builds an Android Handler from a coroutine context and dispatcher by returning a
 * CoroutineHandler with the given name and thread-naming flag.
 */
package io.renbeza.client.meta.dispatch

import android.os.Handler
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

internal object HandlerFactory {
    fun createHandler(context: CoroutineContext, dispatcher: CoroutineDispatcher, name: String, threadNaming: Boolean): Handler =
        CoroutineHandler(context, dispatcher, name, threadNaming)
}
