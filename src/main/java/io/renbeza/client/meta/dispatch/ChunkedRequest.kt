/*
 * Base class for requests whose results arrive in numbered chunks. processChunk2 checks each
 * incoming chunk in a fixed order, loads it through the subclass's loadChunk, and returns either
 * the value or a FailureImpl carrying a code pair. Each outcome is recorded as one timestamp under
 * the object's lock: positive after a success, negative after a failure. splitData wraps
 * ChunkedList2 payloads into a Pagination when they continue the expected chunk.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Chunkable
import io.renbeza.client.ChunkedList
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.meta.bundle3.ChunkedList2
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.util.Disposable
import kotlin.math.sign

/**
 * invalidStateCode is the detailed code reported when isRequestValid rejects a request.
 */
internal abstract class ChunkedRequest<C> internal constructor(private val invalidStateCode: Int) :
    Chunkable, Disposable {
    open fun onReset() {}

    abstract fun isRequestValid(request: Request): Boolean
    abstract val requestCode: Long?
    abstract fun loadChunk(requestId: MessageRecord, chunk: ChunkedList.Chunk): C?
    abstract val chunkState: ChunkedList2.Chunk?
    abstract val requestId: MessageRecord

    /**
     * This is null before any attempt; otherwise it holds the time of the first attempt in the
     * current run of successes or failures.
     */
    private var processChunkAttemptedAt: Long? = null

    // Negative times mark a failed attempt; only a change of sign is recorded
    fun setProcessChunkAttempted(time: Long?) {
        val current = processChunkAttemptedAt
        // Times with the same sign are ignored: 1000 then 2000 keeps 1000, and then -3000 replaces
        // it. A null time always replaces the stored value.
        if (current == null || current.sign != time?.sign) {
            processChunkAttemptedAt = time
        }
    }

    final override val chunked: Boolean
        get() = requestId.chunk != null

    open fun isExpectedChunk(chunk: ChunkedList.Chunk): Boolean {
        val expected = chunkState
        // With no attempt yet, or after a success, a null chunkState accepts only chunk 0;
        // otherwise the chunk number and start must both match. After a failure every chunk is
        // rejected.
        val processChunkAttempted1 = processChunkAttempted ?: return (if (expected == null) chunk.chunk == 0 else (expected.chunk == chunk.chunk && expected.start == chunk.start))
        return if (processChunkAttempted1 < 0) false else (if (expected == null) chunk.chunk == 0 else (expected.chunk == chunk.chunk && expected.start == chunk.start))

    }

    fun isExpectedChunk(chunk: ChunkedList2.Chunk): Boolean {
        val expected = chunkState
        // The chunk number must match, and the new chunk must start where the expected chunk
        // ended; the failure mark is not checked here.
        return if (expected == null) chunk.chunk == 0 else expected.chunk == chunk.chunk && expected.end == chunk.start
    }

    final override val processChunkAttempted: Long?
        get() = synchronized(this) {
            processChunkAttemptedAt
        }

    fun processChunk2(request: Request?, chunk: ChunkedList.Chunk): Pair<C?, FailureImpl?> {
        synchronized(this) {
            val clientRequest = request as? ClientRequest
            // The first matching case sets the code pair, so a disposed request gives 330/113 even
            // when the chunk is also wrong.
            val (code, detailedCode) = when {
                disposed || request == null -> 330 to 113
                chunk !is Pagination.ListChunk -> 320 to 1200
                // The cast selects the overridable ChunkedList.Chunk overload. The code is 1215
                // instead of 1210 when this object is also a ResponseCallback.
                !isExpectedChunk(chunk as ChunkedList.Chunk) -> 320 to (if (this is ResponseCallback<*>) 1215 else 1210)
                !isRequestValid(request) -> 310 to invalidStateCode
                else -> {
                    // The last chunk counts as a success without calling loadChunk and returns
                    // neither a value nor a failure.
                    if (chunk.last) {
                        setProcessChunkAttempted(System.currentTimeMillis())
                        return Pair(null, null)
                    }
                    // A thrown exception is logged and kept as the value, so it maps to 310/115; a
                    // null result maps to 310/114.
                    val loaded: Any? = try {
                        loadChunk(requestId, chunk)
                    } catch (u: Throwable) {
                        clientRequest?.log?.log(6, u, "Unexpected chunkable exception: %s -> %s", u, clientRequest)
                        u
                    }
                    when {
                        loaded == null -> 310 to 114
                        loaded !is Throwable -> {
                            setProcessChunkAttempted(System.currentTimeMillis())
                            @Suppress("UNCHECKED_CAST")
                            return Pair(loaded as C, null)
                        }
                        else -> 310 to 115
                    }
                }
            }


            val pca = processChunkAttempted
            // The earlier time is read first so the message can show it. After this, the base
            // isExpectedChunk rejects every chunk until a non-negative time or null is stored.
            setProcessChunkAttempted(-System.currentTimeMillis())

            val message = "!chunk: $chunk ~= $chunkState - $pca - $this"

            return Pair(
                null, FailureImpl(
                    requestId = clientRequest?.currentRequestId(), code = code, detailedCode = detailedCode, severity = 70, message = message
                )
            )
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal open fun <T> splitData(data: T, chunked: Boolean): Pair<T, FailureImpl?> {
        if (data !is ChunkedList2<*>) return data to null
        // The chunked parameter shadows the property. Only a chunked call wraps the items, and a
        // non-contiguous chunk returns the data with a 470/5001 remote failure.
        if (!((!chunked))) {
            return if (isExpectedChunk(data.chunk)) {
                Pagination.fromChunkable(this, data.items as Collection<Any>, null, Pagination.ListChunk(data.chunk), data.chunk.capped) as T to null
            } else {
                data to FailureImpl(
                    code = 470, detailedCode = 5001, origin = Tier.REMOTE, message = "${data.chunk} != $this"
                )
            }
        }
        // For unchunked calls only the items are returned, without the chunk information.
        return data.items as T to null
    }

}
