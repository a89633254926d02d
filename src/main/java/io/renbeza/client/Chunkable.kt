package io.renbeza.client

/** Chunking support for [Request]s. */
interface Chunkable {

    /** Whether or not chunking is enabled for this request. */

    val chunked: Boolean

    val processChunkAttempted: Long?

    /**
     * Requests processing of the chunk following [current].
     *
     * @param current The current chunk to process the next chunk for.
     * @return True when the next chunk was scheduled for processing, false otherwise.
     */

    fun processChunk(current: ChunkedList.Chunk): Boolean
}
