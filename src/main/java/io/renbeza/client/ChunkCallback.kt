/*
 * Callback given each element, whether it ends its chunk, and that chunk.
 */
package io.renbeza.client

fun interface ChunkCallback<T> {
    operator fun invoke(element: T, lastInChunk: Boolean, chunk: ChunkedList.Chunk?): Boolean
}
