package io.renbeza.client

/**
 * A list of elements that is part of a chunked result, see [Chunk]. The list is immutable.
 *
 * @param T The element type.
 */

interface ChunkedList<T> : List<T>, Output {

    /** A chunk of a chunked result. */
    interface Chunk : Comparable<Chunk> {
        /** The chunk number. */
        val chunk: Int
        /** The chunk start element index. */
        val start: Int
        /** The chunk end element index. */
        val end: Int
        /** The chunk size. */
        val size: Int
        /** Whether or not this chunk is the last chunk. */
        val last: Boolean
        /** Whether or not chunk is capped. */
        val capped: Boolean
    }

    /** Provides access to the [Chunk], if available. */
    val chunk: Chunk?

    /** The associated request code, if available. */
    val requestCode: Long?

    /** The associated request ID. */
    val requestId: String

    /**
     * Fixed to true for every chunked list, so implementations must not expose mutation.
     */
    override fun immutable(): Boolean = true

    /**
     * This method's own type parameter T hides the list's element type T; the two are unrelated.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T
}
