/*
 * Tracks one outstanding request until its response arrives, then passes the result or a failure
 * to a callback. receive() stores the incoming envelope and restarts the timeout. advanceChunk()
 * moves the expected request id to the next chunk. respond() decides under the object lock whether
 * the response is a duplicate, late or stale, and builds a failure if so. It then invokes the
 * callback and may reset. finish() detaches from the request, and if no response came after the
 * last receive, it records a statistic and logs why.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.ChunkedList
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.bundle3.ChunkedList2
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.util.formatDefault as formatObjectDefault
import io.renbeza.client.meta.util.ServerTimestamp
import java.lang.System.currentTimeMillis

/**
 * A callback result of exactly 1 makes respond() return true. Bit 2 of the result forces a reset.
 */
internal open class ResponseCallback<T>(
    @JvmField val responseType: Class<out T>,
    @JvmField val responseTo: Int,
    val stateful: Boolean = false,
    val timeout: Long,
    request: ClientRequest,
    chunk: ChunkedList.Chunk? = null,
    val callback: (ResponseCallback<T>, Request, Envelope?, T?, MessageRecord?, Any?, retry: Boolean) -> Int,
) :

    ChunkedRequest<MessageRecord>(251), Action.ChunkableCallback<T> {

    /**
     * Adapts a callback that takes no MessageRecord by dropping that argument, and starts with no
     * chunk.
     */
    @Suppress("unused")
    constructor(
        responseType: Class<out T>,
        responseTo: Int,
        stateful: Boolean = false,
        timeout: Long,
        request: ClientRequest,
        callback: (ResponseCallback<T>, Request, Envelope?, T?, Any?, retry: Boolean) -> Int,
    ) : this(responseType, responseTo, stateful, timeout, request, null, { self, request, message, value, _, failure, retry ->
        callback(self, request, message, value, failure, retry)
    })

    private var request: ClientRequest? = request
    /**
     * Only stateful callbacks keep the dispatcher, which releaseValue() later hands to
     * onValueDiscarded().
     */
    private var manager: RequestDispatcher<*>? = if (stateful) request.manager else null

    private val createdAt = currentTimeMillis()
    final override val requestCode: Long? = request.requestCode

    @JvmField
    var responded = false

    @JvmField
    var responseTime: Long? = null

    /**
     * Zero means no response yet. A positive value is the time of the last respond(), and any
     * later respond() counts as a duplicate. receive() negates it, so a negative value is the time
     * of a response followed by a new message.
     */
    @JvmField
    var responseMark: Long = 0L

    @JvmField
    var currentMessage: Envelope? = null

    /**
     * A Pagination.ListChunk makes the expected id carry that chunk; other chunk types keep the
     * plain request id.
     */
    private var currentRequestId = (chunk as? Pagination.ListChunk)?.let { chunk -> request.requestId.withChunk(chunk) } ?: request.requestId

    @JvmField
    var pendingValue: T? = null

    /**
     * Throws failure 330/90 once finish() has cleared the request.
     */
    val requireRequest: ClientRequest get() = request ?: FailureImpl(code = 330, detailedCode = 90, message = "!request").raiseFailureException(null)

    final override val requestId: MessageRecord get() = currentRequestId
    final override val chunkState: ChunkedList2.Chunk? get() = currentRequestId.chunk

    /**
     * Measured from the last received message, or from creation if none. For example, created at
     * 1000 with timeout 500 expires after 1500; a message received at 1400 moves it to 1900.
     */
    val expiry: Long get() = (responseTime ?: createdAt) + timeout

    fun expired(time: Long = currentTimeMillis()) = time > expiry

    final override val disposed: Boolean
        get() = synchronized(this) { responded || expired() }

    final override fun isRequestValid(request: Request) = request.state == RequestState.PROCESSING
    final override fun abort(request: Request, detailedCode: Int, reason: String?, onAbort: RequestHandlerOnAbort?) = request.abort(detailedCode, reason, onAbort)

    fun fail(request: Request, code: Int, detailedCode: Int? = null, reason: Any?, origin: Tier = Tier.REMOTE) =
        respond(request, null, FailureImpl(
            code = code,
            detailedCode = detailedCode ?: 175,
            message = reason.toString(),
            error = reason as? Throwable,
            severity = 80,
            origin = origin,
        ))

    /**
     * Severity below 80 is raised by 80, so 30 becomes 110; higher severities stay as they are.
     */
    fun failWith(request: Request, reason: Any) =
        respond(request, null, FailureImpl.fromReason(reason).apply { if (severity < 80) severity += 80 })

    fun respond(request: Request, response: Any? = null, failure: FailureImpl?): Boolean {

        val clientRequest = request as? ClientRequest
        val messageRecord = response as? MessageRecord
        // A MessageRecord is a chunk id rather than a value, so the callback then gets no typed
        // response.
        val typedResponse = if (messageRecord != null) null else response

        var duplicateResponse = false
        // The five booleans come back as a List, which Kotlin destructures by position. Reading
        // the flags and updating the marks in one lock makes a concurrent respond() see this call
        // as a duplicate.
        val (wasExpired, wasResponded, responded, disposedResponse, disposedRequest) = synchronized(this) {

            val wasResponded = responded

            duplicateResponse = responseMark > 0
            responseMark = responseTime ?: createdAt

            // Only a first, failure-free MessageRecord response leaves the callback open for
            // further chunks.
            if (messageRecord == null || duplicateResponse || failure != null) {
                responded = true
            }

            listOf(
                expired(),
                wasResponded,
                responded,
                clientRequest?.disposed == true,
                this@ResponseCallback.request !== clientRequest,
            )
        }

        if (stateful && !duplicateResponse) {
            // For a MessageRecord response this stores null over any earlier value.
            pendingValue = typedResponse as T
        }

        // Branches are checked in order, so an explicit failure hides a duplicate, and expiry only
        // applies if nothing had responded before.
        val failure = when {

            failure != null -> failure

            duplicateResponse -> FailureImpl(
                code = 310,
                detailedCode = 126,
                message = "already responded: $this - $typedResponse",
                severity = 180,
            )

            wasExpired && !wasResponded -> FailureImpl(
                code = 310,
                detailedCode = 123,
                message = "expired: $this - $typedResponse",
                severity = 80,
            )

            wasResponded -> FailureImpl(
                code = 310,
                detailedCode = 122,
                message = "disposed: $this - $typedResponse",
                severity = 180,
            )

            disposedResponse -> FailureImpl(
                code = 310,
                detailedCode = 124,
                message = "disposed: $clientRequest - $typedResponse",
                severity = 180,
            )

            disposedRequest -> FailureImpl(
                code = 310,
                detailedCode = 120,
                message = "$clientRequest != ${this@ResponseCallback.request}",
                severity = 180,
            )

            typedResponse != null && !responseType.isInstance(typedResponse) -> FailureImpl(
                code = 310,
                detailedCode = 108,
                message = "illegal callback type: $typedResponse",
                severity = 170,
            )

            else -> null

        }
            ?.setCallbackId(responseTo, false)

        // Without a failure, a retry is reported only for duplicates.
        val retry = if (failure != null) setRetryFlag(failure, if (duplicateResponse) true else null) else duplicateResponse

        // Statistics are recorded once, on the first response.
        if (!wasResponded) {
            stat(clientRequest, failure?.asFailureException(clientRequest))
        }

        val message = currentMessage
        // The callback is told to treat this as a retry when it was already answered, had expired,
        // no envelope was received, or the retry flag was set.
        val shouldRelease =
            callback(this, request, message, typedResponse as T?, messageRecord, failure, wasResponded || wasExpired || message == null || retry)

        // a result of 1 reports the response as handled, bit 2 asks for a reset
        if (responded || wasExpired || failure != null || shouldRelease != 0 && (shouldRelease and 2) == 2 || message == null) {
            onReset()
        }
        return shouldRelease == 1
    }

    final override fun expires() = expiry
    final override fun responseTo() = responseTo

    /**
     * Keeps the pending value; only finish(true) or releaseValue() discards it.
     */
    override fun onReset() {
        finish(clear = false)
    }

    open fun onValueDiscarded(manager: RequestDispatcher<*>, value: T) {}

    /**
     * Fields are cleared before onValueDiscarded() runs, so a second call finds no manager and
     * does nothing.
     */
    fun releaseValue() {
        if (stateful) {
            val localManager = manager
            val value = pendingValue
            manager = null
            pendingValue = null
            if (localManager != null && value != null) {
                onValueDiscarded(localManager, value)
            }
        }
    }

    fun receive(message: Envelope): ResponseCallback<T> {
        // An envelope for another request or chunk is rejected with IllegalArgumentException.
        if (message.requestId != currentRequestId) {
            throw IllegalArgumentException("${message.requestId} != ${currentRequestId}", null)
        }
        // For an unchunked request only the first message restarts the timeout. Every chunk
        // message restarts it.
        if (responseTime == null || currentRequestId.chunk != null) {
            responseTime = currentTimeMillis()
            responseMark = -responseMark
        }
        currentMessage = message
        return this
    }

    /**
     * Accepts only the same uuid with the chunk number one higher, where no chunk counts as 0.
     * From chunk 2, only chunk 3 passes.
     */
    fun advanceChunk(chunkedRequestId: MessageRecord): MessageRecord =
        chunkedRequestId.takeIf { it.uuid == currentRequestId.uuid && it.chunk?.chunk == (currentRequestId.chunk?.chunk ?: 0) + 1 }?.also { currentRequestId = it }
            ?: throw IllegalArgumentException("$chunkedRequestId !> $currentRequestId", null)

    override fun loadChunk(requestId: MessageRecord, chunk: ChunkedList.Chunk): MessageRecord? = null

    final override fun processChunk(current: ChunkedList.Chunk): Boolean {
        val request = request
        val (value, failure) = processChunk2(request, current)
        return if (failure != null) {
            // Without an attached request the failure is thrown with retry set, since there is
            // nothing to respond to.
            if (request == null) {
                setRetryFlag(failure, true)
                failure.raiseFailureException()
            }
            failWith(request, failure)
        } else {
            if (request != null) respond(request, value, null) else false
        }
    }

    final override fun accept(request: Request, value: T) = this.invoke(request, value)

    override fun invoke(request: Request, value: T) = respond(request, value, null)

    fun stat(request: Request?, throwable: Throwable?, disposed: Boolean = false) {
        (request as? ClientRequest ?: return).also {
            // The client's resumed state is read only while the request is not disposed; otherwise
            // null is recorded.
            val resumed = if (!it.disposed) it.manager.client.clientManager.resumed else null
            it.respStats.record(CallbackRecord(responseTo, responseTime ?: createdAt, "resp", resumed, false, disposed, throwable))
        }
    }

    fun abortWithError(request: ClientRequest, throwable: Throwable) {
        // Once answered or expired, an abort leaves no further statistic.
        if (!disposed) {
            stat(request, throwable, false)
        }
    }

    final override fun toString() = formatObjectDefault(this, requestCode, currentRequestId, responseTo, timeout, expiry, responseMark)

    fun finish(clear: Boolean) {
        // responded is set before the request is detached, so disposed reads true from here on.
        super.onReset()
        responded = true
        currentMessage = null
        request.also {
            it?.detach(this)
            request = null
            val responseMark = responseMark
            // Only when nothing responded after the last message: 0 gives "never responded", and a
            // negative mark gives its absolute value as the last response time.
            if (responseMark <= 0 && it != null) {
                var message = if (responseMark == 0L) "never responded" else "last response at ${ServerTimestamp.format(-responseMark)}"
                chunkState?.also { chunk ->
                    val attempted = processChunkAttempted
                    // processChunkAttempted is null before any attempt, holds a start time when
                    // non-negative, and holds a negated failure time otherwise.
                    val attemptState = when {
                        attempted == null -> "not attempted"
                        attempted >= 0L -> "started at ${ServerTimestamp.format(attempted)}"
                        else -> "failed at ${ServerTimestamp.format(-attempted)}"
                    }
                    message += ", process chunks $attemptState: $chunk"
                }
                stat(it, IllegalStateException(message), true)
                it.log.log(5, "Callback done without awaited response, %s -> %s", message, this)
            }
            if (clear) releaseValue()
        }
    }

}
