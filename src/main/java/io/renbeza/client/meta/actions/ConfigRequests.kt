package io.renbeza.client.meta.actions

import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.meta.dispatch.BlockingAction
import io.renbeza.client.meta.dispatch.cast
import io.renbeza.client.meta.dispatch.enqueue as enqueueWithCallback

/**
 * Requests [action] and gives back its Request, as createRequestOrDefault does for transactions;
 * [process] decides whether it is acted on at once. The timeout is 30000.
 */
fun <A, R> ConfigManager.enqueue(
    requestCode: Long?,
    process: Boolean?,
    action: A,
    options: RequestHandlerOnRequestOptions? = null
): Request where A : BlockingAction<R>, A : ConfigAction<R> {
    return cast(this).request(action, requestCode, process, 30000L, options)
}

/**
 * Hands [action] to the dispatcher without a Request handle; the Boolean says whether it was taken.
 */
fun <A : ConfigAction<*>> ConfigManager.enqueue(requestCode: Long?, action: A): Boolean =
    enqueueWithCallback(this, action, requestCode, null)

/**
 * Returns the result of submit on the cast manager, as canExecute does for transactions.
 */
fun <A : ConfigAction<*>> ConfigManager.submit(requestCode: Long?, action: A): Boolean =
    cast(this).submit(action, requestCode, null)
