/*
 * Like ChunkCallback, additionally given the element's index.
 */
package io.renbeza.client

fun interface ChunkCallbackIndexed<T> {
    operator fun invoke(element: T, lastInChunk: Boolean, chunk: ChunkedList.Chunk?, index: Int): Boolean
}
