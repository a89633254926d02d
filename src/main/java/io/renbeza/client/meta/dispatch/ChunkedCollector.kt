/*
 * Gathers the items of successive chunked results for one request into a single list that persists
 * across onSuccess calls until reset clears it. Each item goes through processChunks, and only
 * when that returns true is the gathered list passed up as one chunked result.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.ChunkCallbackIndexed
import io.renbeza.client.Chunkable
import io.renbeza.client.Request
import io.renbeza.client.asChunked
import io.renbeza.client.chunk
import io.renbeza.client.processChunks

import java.util.ArrayList

open class ChunkedCollector<T>(val maxSize: Int = Int.MAX_VALUE) : SuspendAction<List<T>>() {

    var items: ArrayList<T>? = null

    final override fun reset() {
        super.reset()
        items = null
    }

    final override fun onSuccess(request: Request, result: List<T>) {
        if (items == null) {
            items = ArrayList(result.size)
        }

        var maxReached = false
        // The request must implement Chunkable or the cast throws; the callback's return value
        // tells processChunks whether to go on.
        if ((request as Chunkable).processChunks(result, ChunkCallbackIndexed<T> { item, _, _, _ ->
                items?.add(item)
                // Stop collecting once the maximum is reached and the action is no longer alive.
                val reached = (items?.size ?: 0) >= maxSize && !alive
                maxReached = reached
                !reached
            })) {
            val chunk = chunk(result)
            // Example: with maxSize 3 and the action not alive, the third item sets maxReached, so
            // capped is true even when the chunk is not.
            val capped = maxReached || chunk != null && chunk.capped
            super.onSuccess(request, items!!.asChunked(request, end = chunk, capped = capped))
        }
    }

}
