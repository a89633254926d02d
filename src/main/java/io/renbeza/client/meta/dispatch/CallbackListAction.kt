/*
 * Hands a chunked list request's outcome to a caller callback. Failures arrive with a null value,
 * and successes arrive as either the chunked result or its plain items.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.CallerCallback
import io.renbeza.client.ChunkedList
import io.renbeza.client.ChunkedListAction
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request

abstract class CallbackListAction<T : Any>(
    private val callback: CallerCallback<List<T>>,
    private val max: Int = Int.MAX_VALUE,
) : ChunkedListAction<T>() {

    override fun onChunk(index: Int, chunk: ChunkedList.Chunk?): Boolean = index < max

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
        callback.invoke(null, failure)

    override fun deliver(request: Request, result: ChunkedList<T>) {
        // Only a capped chunk outside a binding environment delivers the whole ChunkedList; any
        // other result is cast to Pagination and only its items are sent.
        val hasChunks = result.chunk?.capped == true && !request.manager.client.clientOptions.integrator.environment.binding
        callback.invoke(if (hasChunks) result else (result as Pagination<T>).items, null)
    }

}
