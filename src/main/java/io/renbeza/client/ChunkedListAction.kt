package io.renbeza.client

import io.renbeza.client.meta.dispatch.invokeWithPayload
import kotlin.jvm.JvmField

/**
 * Implements chunking support for actions with a list as result. When the request is [Chunkable], the next chunk is
 * processed until the last chunk was received or [onChunk] declined further processing. All elements of the result
 * lists are added to an internal [buffer] and delivered as one [ChunkedList] via [deliver].
 */

abstract class ChunkedListAction<T> : Action<List<T>>, RequestHandler {

    /** @suppress */
    private var collected: ArrayList<T>? = null

    /** @suppress */
    private var lastChunk: ChunkedList.Chunk? = null

    /** @suppress */
    private var requestCode: Long? = null

    /**
     * Captured once during construction; later assignments to buffer never change it.
     */
    private val initialSize: Int = buffer?.size ?: 0

    /** The initial size of [buffer]. The buffer capacity may exceed this value. */
    val size: Int get() = initialSize

    /** The last received chunk, if any. */
    val chunk: ChunkedList.Chunk? get() = lastChunk

    /** Gets or sets the buffer where all elements are collected in. */

    @get:Suppress("unused")
    @set:Suppress("unused")
    var buffer: ArrayList<T>?
        get() = this.collected
        set(buffer) {
            // Setting null makes the next onSuccess allocate a fresh buffer sized to its result.
            this.collected = buffer
        }

    /**
     * Invoked when the last element of a chunk that is not the last chunk has been added to [buffer].
     *
     * @param size The initial size of [buffer].
     * @param chunk The current chunk.
     * @return A boolean value indicating whether or not to continue processing the next chunk. When `false`, the
     * collected elements are delivered as a capped list.
     */

    protected open fun onChunk(size: Int, chunk: ChunkedList.Chunk?): Boolean {

        // By default every chunk is requested until the last one arrives.
        return true
    }

    /** Invoked after a chunk's elements have been copied to [buffer]. Legacy version of this handler. */

    @Deprecated(message = "As of 1.4.0, use ChunkedListAction.onChunk", replaceWith = ReplaceWith("onChunk"),
        level = DeprecationLevel.ERROR)
    /**
     * ERROR level makes any override or call a compile error, so this is never a working hook.
     */
    protected open fun onChunkLegacy(size: Int, chunk: ChunkedList.Chunk?): Boolean {

        return true
    }

    /**
     * Delegates to [Action.onFailure].
     *
     * @see Action.onFailure
     */

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        // The qualified super call selects the Action implementation explicitly.
        super<Action>.onFailure(manager, request, failure)
    }

    override fun onRequest(request: Request) {
        // Kept only so toString can report the request code.
        requestCode = request.requestCode
    }

    /**
     * Invoked to allow concrete implementations to define their own way of delivering a chunked list.
     *
     * @param request The request that delivered a chunked list.
     * @param result The collected elements as a chunked list.
     */

    @Suppress("UNCHECKED_CAST")
    protected abstract fun deliver(request: Request, result: ChunkedList<T>)

    /**
     * Collects the elements of [result] and delivers them once no further chunks are processed.
     *
     * @see Action.onSuccess
     */

    final override fun onSuccess(request: Request, result: List<T>) {

        // Throws ClassCastException when the request is not Chunkable; chunking support is
        // required here.
        val response = request as Chunkable
        // The buffer survives across chunks and is created only on the first one, with the first
        // result's size as capacity.
        if (this.buffer == null) {
            this.buffer = ArrayList<T>(result.size)
        }

        // Set inside the callback and read after processing, so a decline by onChunk marks the
        // delivered list as capped.
        var cancelDueToOnChunk = false
        response.processChunks<T>(result) { element, lastInChunk, chunk, _ ->

            buffer?.add(element)

            if (lastInChunk) {

                // Recorded so the chunk property and the delivered list's end reflect the most
                // recent chunk.
                lastChunk = chunk

                // A null chunk counts as final, just like a chunk marked last.
                if (chunk?.last == false) {

                    // support early cancellation due to onChunk feedback
                    val cancelDueToOnChunk2 = onChunk(initialSize, chunk)

                    // when onChunk declines, no further chunks are processed
                    // and the delivered list is capped.

                    cancelDueToOnChunk = !cancelDueToOnChunk2
                    // True keeps going and requests the next chunk; false stops here and delivers
                    // what has been collected.
                    return@processChunks cancelDueToOnChunk2
                }

                // Stopping on the final chunk makes processChunks report completion, which
                // triggers delivery.
                return@processChunks false
            }

            // Elements before the end of a chunk never stop processing.
            return@processChunks true
        }.let { canceled ->

            // final or last acknowledged chunk.

            if (canceled) {

                // deliver the collected elements and reset.

                deliver(request,
                    buffer.asChunked(
                        chunkable = request as Chunkable,
                        start = null,
                        end = chunk,
                        capped = cancelDueToOnChunk || chunk?.capped == true))

                // Without this reset, the next request would add its elements to the list already
                // delivered.
                this@ChunkedListAction.buffer = null
                lastChunk = null
            }
        }
    }

    override fun toString(): String {

        // Includes the request code recorded in onRequest, which stays null until onRequest runs.
        return invokeWithPayload("ChunkedListAction",
            requestCode,
            "size: ${initialSize}")
    }
}
