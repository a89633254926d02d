/*
 * Top-level helpers that wrap collections as chunked lists, find the chunk attached to an object,
 * and feed a chunk's elements to a callback, requesting the next chunk when one follows. Most
 * processChunks overloads only adapt their callback or arguments and end in the indexed overload
 * that takes an explicit chunk, which does the walking. Its result is true when processing is
 * finished or was stopped by the callback, and false when a further chunk has been scheduled;
 * ChunkedListAction delivers its buffer only on true.
 */
@file:JvmName("ChunkedUtil")

package io.renbeza.client

import io.renbeza.client.meta.dispatch.Pagination

private fun <T> invokeCallbackWithChunk(callback: ChunkCallback<T>, chunk: ChunkedList.Chunk?, element: T,
                                        lastInChunk: Boolean, endChunk: ChunkedList.Chunk?, index: Int): Boolean {

    return callback.invoke(element, lastInChunk, chunk)
}

private fun <T> invokeCallback(callback: ChunkCallback<T>, element: T, lastInChunk: Boolean,
                               chunk: ChunkedList.Chunk?, index: Int): Boolean {

    return callback.invoke(element, lastInChunk, chunk)
}

private fun <T> adaptCallbackForList(callback: ChunkCallback<T>, element: T, lastInChunk: Boolean,
                                     chunk: ChunkedList.Chunk?, index: Int): Boolean {

    return callback.invoke(element, lastInChunk, chunk)
}

private fun <T> adaptCallbackForRequest(callback: ChunkCallback<T>, element: T, lastInChunk: Boolean,
                                        chunk: ChunkedList.Chunk?, index: Int): Boolean {

    return callback.invoke(element, lastInChunk, chunk)
}

fun <T> asChunked(chunkable: Chunkable, list: List<T>): ChunkedList<T> {
    return Pagination.fromList(chunkable, list)
}

fun <T> Collection<T>?.asChunked(chunkable: Chunkable,
                                 start: ChunkedList.Chunk? = null,
                                 end: ChunkedList.Chunk? = null,
                                 capped: Boolean = false): ChunkedList<T> {
    return Pagination.fromChunkable(chunkable, this, start, end, capped)
}

/**
 * A ChunkedListAction yields its last received chunk, so this is null until its first chunk
 * arrives; null and any other type also give null.
 */
fun chunk(chunked: Any?): ChunkedList.Chunk? {
    return when(chunked) {
        is ChunkedList.Chunk -> chunked
        is ChunkedList<*> -> chunked.chunk
        is ChunkedListAction<*> -> chunked.chunk
        else -> null
    }
}

/**
 * True when a chunk can be found for the object, or when it is a Chunkable whose chunked flag is
 * set.
 */
fun chunked(chunked: Any?): Boolean {
    return chunk(chunked) != null || (chunked as? Chunkable)?.chunked == true
}

fun <T> processChunks(response: Action.ChunkableCallback<T>, data: List<T>, callback: ChunkCallback<T>): Boolean {
    return processChunks(response, data) { element, lastInChunk, chunk, index ->
        adaptCallbackForList(callback, element, lastInChunk, chunk, index)
    }
}

fun <T> processChunks(response: Action.ChunkableCallback<T>, data: List<T>, callback: ChunkCallbackIndexed<T>): Boolean {
    return processChunks(response, data, chunk(data), callback)
}

fun <T> Chunkable.processChunks(list: List<T>?, callback: ChunkCallback<T>): Boolean {
    return processChunks(this, list, chunk(list)) { element, lastInChunk, chunk, index ->
        adaptCallbackForRequest(callback, element, lastInChunk, chunk, index)
    }
}

fun <T> Chunkable.processChunks(list: List<T>?, callback: ChunkCallbackIndexed<T>): Boolean {
    return processChunks(this, list, chunk(list), callback)
}

fun <T> processChunks(chunkable: Chunkable, list: List<T>?, chunk: ChunkedList.Chunk?,
                      callback: ChunkCallback<T>): Boolean {
    return processChunks(chunkable, list, chunk) { element, lastInChunk, elementChunk, index ->
        invokeCallbackWithChunk(callback, chunk, element, lastInChunk, elementChunk, index)
    }
}

fun <T> processChunks(chunkable: Chunkable, list: List<T>?, chunk: ChunkedList.Chunk?,
                      callback: ChunkCallbackIndexed<T>): Boolean {
    // A null list returns true at once: the callback is never invoked and no next chunk is
    // requested. An empty list likewise skips the callback but may still request the next chunk.
    return list?.let {
        val last = list.size - 1
        // Indexes given to the callback run across chunks: with chunk start 20 and a list of 5,
        // the indexes are 20 to 24, and lastInChunk is true only for the one at 24.
        val startChunk = chunk?.start ?: 0
        list.forEachIndexed { index, element ->
            val lastInChunk = index == last

            // A false from the callback skips the remaining elements and never requests the next
            // chunk.
            if (!callback.invoke(element, lastInChunk, chunk, index + startChunk)) {

                // the callback stopped processing: no further
                // chunks are requested.

                return true
            }
        }

        // If the chunk is unknown or last, or processChunk declines to schedule, processing counts
        // as complete.
        if (chunk != null && !chunk.last && chunkable.processChunk(chunk)) {

            // the next chunk was scheduled,
            // so processing is not complete yet.

            return false
        }
        return true
    } ?: true
}

fun <T> processChunks(request: Request, result: List<T>?, callback: ChunkCallback<T>): Boolean {
    return processChunks(request, result) { element, lastInChunk, chunk, index ->
        invokeCallback(callback, element, lastInChunk, chunk, index)
    }
}

fun <T> processChunks(request: Request, result: List<T>?, callback: ChunkCallbackIndexed<T>): Boolean {
    return processChunks(request, result, chunk(result), callback)
}
