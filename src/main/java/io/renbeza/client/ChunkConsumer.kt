/*
 * Deprecated at error level; ChunkCallback replaces it and allows a null chunk.
 */
package io.renbeza.client

@Deprecated("As of 1.5.1, use ChunkCallback<T>", ReplaceWith("ChunkCallback"), level = DeprecationLevel.ERROR)
interface ChunkConsumer<T> {
    fun accept(element: T, lastInChunk: Boolean, chunk: ChunkedList.Chunk): Boolean
}
