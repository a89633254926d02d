package io.renbeza.client

/**
 * A functional interface for indexed chunk consumption.
 *
 * @param T The element type.
 */

@Deprecated(message = "As of 1.5.1, use ChunkCallbackIndexed<T>", replaceWith = ReplaceWith("ChunkCallbackIndexed"),
    level = DeprecationLevel.ERROR)
/**
 * ERROR level turns every remaining use into a compile error, so the interface is kept only to
 * point callers at ChunkCallbackIndexed.
 */
fun interface ChunkConsumerIndexed<T> {

    /**
     * An element is offered for consumption.
     *
     * @param element The offered element.
     * @param lastInChunk Whether or not [element] is the last element of its chunk.
     * @param chunk The element chunk, if any.
     * @param index The running element index, across all chunks.
     * @return Whether or not to continue.
     */

    fun accept(element: T, lastInChunk: Boolean, chunk: ChunkedList.Chunk?, index: Int): Boolean
}
