/*
 * Models one client request to the Renbeza backend: it holds the request's identity, options,
 * timing marks, abort status and three timing statistics, and can split into per-chunk copies of
 * itself. A request is built through `create` or, for one chunk, `loadChunk`; its options resolve
 * on first access and then pass to the dispatcher. Backend status strings reach `update`, which
 * records timestamps and may ask the dispatcher to defer the request. `attemptAbort`, `dispose`
 * and `ensureImmutable` end its life: after `ensureImmutable` the manager and any options not yet
 * resolved are gone, so later access raises a failure. The companion object renders the request as
 * text, JSON, CSV or a bundle.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.delegate
import android.content.ComponentName
import android.os.Handler
import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.ChunkedList
import io.renbeza.client.Handled
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestOptions
import io.renbeza.client.RequestState
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.VolumeSize
import io.renbeza.client.meta.bundle3.ChunkedList2
import io.renbeza.client.meta.log.MessageLogger
import io.renbeza.client.meta.logging.ContextProvider
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag
import io.renbeza.client.meta.util.ServerTimestamp
import io.renbeza.client.meta.util.formatObject
import java.util.Date
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * The constructor is private, so requests come only from `create` or from `loadChunk`, which
 * copies the parent's fields into a new request for one chunk.
 */
internal class ClientRequest private constructor(
    manager: RequestDispatcher<out Action<*>>,
    requestId: MessageRecord,
    options: RequestOptionsImpl?,
    info: ActionArguments<out Action<*>>,
    handler: Handler?,
    requestCode: Long?,
    remoteName: ComponentName?,
    obtained: ServerTimestamp?,
    received: ServerTimestamp?,
    waitStats: CallbackStatistics,
    execStats: CallbackStatistics,
    respStats: CallbackStatistics
) : ChunkedRequest<ClientRequest>(250),
    Request,
    Handled,
    ContextProvider,
    Disposable {

    /** The request id. */
    override val requestId: MessageRecord = requestId

    /** The action with additional context data. */
    val info: ActionArguments<out Action<*>> = info

    /** The callback handler or null, in which case the main handler is used. */
    override var handler: Handler? = handler

    /** The request code defined by the client. */
    override val requestCode: Long? = requestCode

    /** The remote name if bound. */
    val remoteName: ComponentName? = remoteName

    /** The timestamp obtained from the server if available. */
    val obtained: ServerTimestamp? = obtained

    /** The received timestamp if available. */
    var received: ServerTimestamp? = received

    // statistics
    val waitStats: CallbackStatistics = waitStats
    /**
     * `stats(name)` maps "wait" and "exec" to their own fields and any other name to `respStats`.
     */
    val execStats: CallbackStatistics = execStats
    val respStats: CallbackStatistics = respStats

    // cache
    private var capabilitiesCache: Capabilities? = manager.client.clientManager.capabilities

    /** The manager, cleared once released. */
    private var boundManager: RequestDispatcher<out Action<*>>? = manager

    // lifecycle
    @Volatile
    private var disposedAt: Long? = null

    // delegate
    @Volatile
    private var delegate: ResponseCallback<*>? = null

    /** The date when this request was created. */
    private val createdDate: Date by lazy(LazyThreadSafetyMode.PUBLICATION) { Date(created) }

    /** The chunk policy of the action. */
    val chunkPolicy: ChunkPolicy<out Action<*>> = info.chunkPolicy()

    /**
     * Thread-safe deque of chunk numbers; in this class it is only read, as part of the full
     * `format` output.
     */
    val pendingChunks = ConcurrentLinkedDeque<Int>()

    /** The millisecond timestamp when this request was created. */
    override val created: Long = requestId.created ?: System.currentTimeMillis()

    /** The request log. */
    override val log: MessageLogger = this.manager.log

    /**
     * Cached from the request id; used as `id`, in the log context and in the default abort
     * message.
     */
    private val name: String = requestId.name

    /** The options until they are resolved. */
    private var pendingOptions: RequestOptionsImpl? = options

    /** Set once the options have been resolved. */
    var deferred: Boolean = false
        /**
         * Only the `options` initializer sets this, so it becomes true at the first read of
         * `options`.
         */
        private set

    /** The options, resolved on first access. */
    override val options: RequestOptionsImpl by lazy {
        // If `ensureImmutable` has already cleared the pending options before the first read,
        // resolution fails with code 330/90 instead of returning null.
        val pending = pendingOptions
            ?: FailureImpl(code = 330, detailedCode = 90, message = "!request").raiseFailureException(this)
        // Dropping the pending copy leaves the lazy value as the only reference to the options.
        pendingOptions = null
        // Only a non-chunked request hands its options to the dispatcher; chunk requests built by
        // `loadChunk` get the parent's already resolved options.
        if (!chunked) {
            manager.applyOptions(this, pending)
        }
        // Set after `applyOptions` returns, so a throwing `applyOptions` leaves it false.
        deferred = true
        pending
    }

    /** The request state. */
    @Volatile
    override var state: RequestState = RequestState.CREATED

    // mutables
    private var processedAt: Date? = null
    /**
     * Read and written only inside `synchronized(this)`, through the `abortAttempted` property.
     */
    private var abortAttemptedDate: Date? = null
    var sequence: Int? = null
    private var subscribed: ServerTimestamp? = null
    private var activated: ServerTimestamp? = null
    /**
     * Set only by `update` on "SUBMITTED", to the `received` timestamp current at that moment.
     */
    var submitted: ServerTimestamp? = null
        private set
    /**
     * Holds the last status string that `update` did not recognize.
     */
    var lastUpdate: String? = null
        private set
    override var duration: Long? = null
    var obtainDuration: Long? = null
    /**
     * Stored by `attemptAbort` and cleared by `ensureImmutable`.
     */
    var abortHandler: RequestHandlerOnAbort? = null
        private set

    /** The action for this request. */
    override val action: Action<*> get() = info.action

    /** The chunk of this request, taken from the delegate if any. */
    override val chunkState: ChunkedList2.Chunk? get() = delegate?.chunkState ?: requestId.chunk

    /** The read-only status. */
    override val readOnly: Boolean get() = info.descriptor.readOnly

    /** The last update time of the request. */
    override val updated: Long get() = received?.deviceTime ?: created

    /** If the request has been disposed. */
    override val disposed: Boolean get() = disposedAt != null

    /** Returns the current capabilities unless disposed. */
    override val capabilities: Capabilities
        get() {
            // A disposed request never reports capabilities, even if a cache is present, and so
            // raises failure 330/92.
            val capabilities = if (disposed) {
                null
            } else {
                // Prefers the current client's capabilities and refreshes the cache with them;
                // without a current client it falls back to the value cached at construction or at
                // an earlier read.
                ClientRegistry.currentClient?.clientManager?.capabilities?.also { capabilitiesCache = it } ?: capabilitiesCache
            }
            return capabilities
                ?: FailureImpl(code = 330, detailedCode = 92, message = "!capabilities").raiseFailureException(this)
        }

    /** The manager, failing once released. */
    override val manager: RequestDispatcher<out Action<*>>
        get() = boundManager
            ?: FailureImpl(code = 330, detailedCode = 91, message = "!manager").raiseFailureException(this)

    /** The request id. */
    override val id: String get() = name

    /** The currently dispatching callback. */
    override val dispatchingCallback: Int? get() = CallbackDispatcher.currentCallbackId

    /** If the request must remain in background. */
    override val mustRemainInBackground: Boolean get() = deferrable(false)

    /** If the request's lifetime is over. */
    override fun immutable() = state.final

    /** The options. */
    @Suppress("UNCHECKED_CAST")
    override fun <T : RequestOptions> options() = options as T

    /** The millisecond timestamp of the abort attempt, negative if the abort was not accepted. */
    override var abortAttempted: Long?
        get() = synchronized(this) { abortAttemptedDate?.time }
        set(value) {
            // Same lock as `attemptAbort`, so the check and the write there cannot interleave with
            // other writers.
            synchronized(this) {
                abortAttemptedDate = value?.let(::Date)
            }
        }

    /** The millisecond timestamp when the request was processed. */
    override var processed: Long?
        get() = processedAt?.time
        set(value) {
            // Stored as a `Date` and read back as epoch milliseconds.
            processedAt = value?.let(::Date)
        }

    /** Returns the binder transaction request id. */
    override val transactionRequestId: String get() = manager.transactionRequestId(this)

    /**
     * Unchecked cast; the caller must name the action type that `info` really holds.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <R, T : Action<R>> action(): T = info.action as T

    /** The request id, taken from the delegate if any. */
    fun currentRequestId(): MessageRecord = delegate?.requestId ?: requestId

    /** Attempts to abort the request, only once. */
    fun attemptAbort(
        detailedCode: Int,
        reason: String?,
        coerced: Boolean = detailedCode <= 0,
        onAbort: RequestHandlerOnAbort? = null
    ): Boolean {
        // The whole check-then-abort runs under the lock, so of two concurrent calls only the
        // first sees `abortAttempted == null`.
        return synchronized(this) {
            // abort only if this request was never aborted
            if (abortAttempted == null) {
                // The handler is stored before the dispatcher is called, even if the dispatcher
                // then refuses the abort.
                abortHandler = onAbort
                // For example, code 4 with no reason on request "sync" gives "4 - request aborted:
                // sync".
                val message = reason ?: "$detailedCode - request aborted: $name"
                // A warning is logged only when the action is a `ProcessingAction`, no handler was
                // passed and the action cannot handle aborts itself; code 0 still counts, and by
                // default it is treated as coerced.
                if (detailedCode >= 0) {
                    val action = info.action
                    if (action is ProcessingAction && onAbort == null && action !is RequestHandlerOnAbort) {
                        log.log(
                            5,
                            "Abort %s client without action callback: %s -> (%d, %s)",
                            if (coerced) "coerced for" else "requested by",
                            this,
                            detailedCode,
                            message
                        )
                    }
                }
                // After `ensureImmutable` the manager is null, so the abort counts as refused and
                // the recorded time is negative.
                val manager = boundManager
                val (aborted, outcome) = manager?.abort(this, detailedCode, message, coerced) ?: Pair(false, null)
                // negative when the abort was not accepted
                abortAttempted = System.currentTimeMillis() * if (aborted) 1 else -1
                // The delegate is told of the outcome only when a dispatcher took part, even if it
                // refused the abort.
                if (manager != null) {
                    delegate?.respond(this, null, outcome)
                }
                aborted
            } else {
                false
            }
        }
    }

    /** The activated timestamp, or null once final unless [ignoreFinal]. */
    fun activatedTime(ignoreFinal: Boolean = false) = if (!ignoreFinal && state.final) null else activated

    /** If the request must remain in background; the final state is ignored when [ignoreFinal]. */
    fun deferrable(ignoreFinal: Boolean = false) = chunkPolicy.mustRemainInBackground && !chunked && (ignoreFinal || !state.final)

    /** The subscribed timestamp, or null once final unless [ignoreFinal]. */
    fun subscribedTime(ignoreFinal: Boolean = false) = if (!ignoreFinal && state.final) null else subscribed

    /** The time from creation until disposal. */
    fun totalDuration() = disposedAt?.let { it - created }

    /**
     * `chunkRequest` raises any failure from `processChunk2`, so this returns false only when no
     * chunk request was built.
     */
    override fun processChunk(current: ChunkedList.Chunk): Boolean {
        val request = chunkRequest(current)
        return if (request != null) request.manager.process(request) else false
    }

    /**
     * Builds a sibling request for one chunk; it shares the parent's stats objects, handler and
     * timestamps, so timings from all chunks add up in the same statistics.
     */
    override fun loadChunk(requestId: MessageRecord, current: ChunkedList.Chunk): ClientRequest {
        val number = current.chunk
        // Chunks 0 to 5 are marked LARGE and all others NORMAL; for example chunk 3 is LARGE,
        // while chunk 6 or -1 is NORMAL.
        val size = if (number >= 0 && number < 6) VolumeSize.LARGE else VolumeSize.NORMAL
        return ClientRequest(
            manager,
            requestId.withChunk(ChunkedList2.Chunk(current.chunk, current.start, current.end, current.capped, current.last, size)),
            options,
            info,
            handler,
            requestCode,
            remoteName,
            obtained,
            received,
            waitStats,
            execStats,
            respStats
        )
    }

    /**
     * Keeps the first disposal time, so repeated calls do not change `totalDuration`; every call
     * still releases references and freezes all three statistics.
     */
    override fun dispose(clear: Boolean) {
        if (disposedAt == null) {
            disposedAt = System.currentTimeMillis()
        }
        ensureImmutable()
        for (statName in Statistics.names()) {
            stats(statName).freeze()
        }
    }

    /** Synchronize this request with an update from the backend. */
    fun update(update: String?) {
        // Taken once so that all timestamps set in this call refer to the same moment.
        val received = this.received
        // Reading `capabilities` raises failure 330/92 once the request is disposed, so updates
        // after disposal fail here.
        val protocolV3 = (capabilities as RenbezaCapabilities).getProtocol().version >= 3

        // first catch interesting events to note in the log
        var event: String? = update?.lowercase()
        when (update) {
            "SUBMITTED" -> {
                submitted = received
            }
            "ACTIVE" -> {
                activated = received
                if (protocolV3) {
                    // In protocol 3 the event reads, for example, "active but not subscribed" or
                    // "active and already subscribed".
                    event += if (subscribed == null) " but not" else " and already"
                    event += " " + "SUBSCRIBED".lowercase()
                }
            }
            "SUBSCRIBED" -> {
                subscribed = received
                // For "SUBSCRIBED" the note is added in every protocol, for example "subscribed
                // and already active".
                event += " " + (if (activated == null) "but not" else "and already")
                event += " " + "ACTIVE".lowercase()
            }
            else -> {
                // An unknown status is only stored; with no event, the level becomes the logger's
                // own level.
                lastUpdate = update
                event = null
            }
        }

        val execution = activated != null
        val subscription = subscribed != null
        // Protocol 3 counts the request as running only once it is both active and subscribed;
        // older protocols only need it to be active.
        val execOrWaiting = if (protocolV3) execution && subscription else execution
        var level = if (execOrWaiting) 4 else 3

        if (event == null) {
            level = log.level
        } else if (deferrable() && execution != subscription && manager.defer(this, if (execution) -11 else -12, 2000L)) {
            level = 5
        }

        // log the event
        if (log.isLoggable(level)) {
            // The elapsed time is measured on the device clock from creation; with no `received`
            // timestamp it is shown as "?".
            val message = log.createEvent(
                "Request %s in Renbeza after ~%sms: %s -> %s",
                event,
                if (received != null) received.deviceTime - created else "?",
                this,
                received
            )
            log.log(log.tag, level, message)
        }
    }

    /** Clears references held by this request. */
    fun ensureImmutable() {
        // After this, `manager` raises failure 91, `options` raises failure 90 if it was never
        // read, and `attemptAbort` can only record a refused abort.
        boundManager = null
        pendingOptions = null
        capabilitiesCache = null
        abortHandler = null
        handler = null
        // Passing itself as caller makes `detach` drop the delegate in every case and finish it.
        detach()
    }

    /**
     * Supplies log context; null values are added freely and removed at the end.
     */
    override fun context(scope: LogScope, tag: LogTag): Map<String, Any> {
        val map = mutableMapOf<String, Any?>(
            "request-id" to name,
            "request-type" to requestId.messageId,
            "request-args" to info.arguments,
            "request-state" to state
        )
        // Timings and statistics are added only once the state is final; a statistic adds its
        // context only when its `warn` count is above zero.
        if (state.final) {
            map["request-time"] = duration
            map["request-time-total"] = totalDuration()
            map["request-time-obtain"] = obtainDuration
            for (statName in Statistics.names()) {
                val stats = stats(statName)
                if (stats.warn > 0) {
                    map.putAll(stats.context(scope, tag))
                }
            }
        }
        @Suppress("UNCHECKED_CAST")
        return map.filterValues { it != null } as Map<String, Any>
    }

    /** If this request is at least [maxAge] old. */
    fun isOlderThan(maxAge: Long, unit: TimeUnit): Boolean {
        // `convert` truncates: created 90 s ago with SECONDS and maxAge 60 gives 90 >= 60, so
        // true; 59.9 s gives 59, so false.
        return unit.convert(System.currentTimeMillis() - created, TimeUnit.MILLISECONDS) >= maxAge
    }

    /** Returns the current delegate unless disposed, otherwise the one created by [factory]. */
    fun <T, C : ResponseCallback<T>> obtainDelegate(factory: (C?) -> C): C {
        // A delegate of another type casts to null, so the factory then receives null, not the old
        // delegate.
        @Suppress("UNCHECKED_CAST")
        val current = delegate as? C
        // A live delegate is reused; a disposed one is passed to the factory, and its result
        // becomes the new delegate.
        if (current != null && !current.disposed) {
            return current
        }
        return factory(current).also { delegate = it }
    }

    /** The statistics with the given name. */
    fun stats(name: String): CallbackStatistics {
        return when (name) {
            "wait" -> waitStats
            "exec" -> execStats
            else -> respStats
        }
    }

    /** The request for the given chunk, failing on any outcome. */
    fun chunkRequest(chunk: ChunkedList.Chunk): ClientRequest? {
        // `processChunk2` returns either a request or a failure; the failure is raised, not
        // returned.
        val (request, outcome) = processChunk2(this, chunk)
        if (outcome != null) {
            outcome.raiseFailureException(this)
        }
        return request
    }

    /**
     * A delegate splits the data itself; without one the base class does it.
     */
    override fun <T> splitData(data: T, chunked: Boolean): Pair<T, FailureImpl?> {
        return delegate?.splitData(data, chunked) ?: super.splitData(data, chunked)
    }

    /** Drops the delegate unless retained, or always when called by this request. */
    fun detach(caller: ChunkedRequest<*> = this) {
        val current = delegate
        // Any caller drops a delegate that is not stateful; a stateful one survives calls from
        // other requests.
        if (current == null || !current.stateful) {
            delegate = null
        }
        // When the request detaches itself, even a stateful delegate is dropped and finished with
        // `true`.
        if (caller == this) {
            delegate = null
            current?.finish(true)
        }
    }

    /**
     * A request counts as valid only in the SUCCEEDED state.
     */
    override fun isRequestValid(request: Request): Boolean {
        return request.state == RequestState.SUCCEEDED
    }

    /**
     * Once a chunk has been attempted, no further chunk is expected.
     */
    override fun isExpectedChunk(current: ChunkedList.Chunk): Boolean {
        return if (processChunkAttempted != null) false else super.isExpectedChunk(current)
    }

    override fun abort(detailedCode: Int, reason: String?, onAbort: RequestHandlerOnAbort?): Boolean {
        // Outside callers always reach `attemptAbort` with a non-negative code that is never
        // coerced, so the missing-handler warning check always runs; for example -7 becomes 7.
        return attemptAbort(abs(detailedCode), reason, false, onAbort)
    }

    override fun process() = manager.process(this)

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {
        // Output types are compared by their delegate, so wrapped types choose the same format as
        // the base type.
        val delegated = type.delegate()
        val output: Any? = if (delegated == OutputTypes.STRING) {
            format(this, alternate)
        } else if (delegated == OutputTypes.SHORT_STRING) {
            formatShort(this)
        } else {
            val json = OutputTypes.JSON
            when (delegated) {
                json -> toJson(this, type as OutputType<String>, alternate)
                // A JSON object is produced by rendering the JSON string first and parsing it.
                OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(json, alternate, index, logLevel, tag))
                OutputTypes.CSV -> toCsv(this, type as OutputType<String>, alternate, index)
                OutputTypes.BUNDLE -> toBundle(this, type as OutputType<PersistableBundle>, alternate)
                else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
            }
        }
        return output as T
    }

    /**
     * `toString` uses the full form, not the short one.
     */
    override fun toString(): String = format(this)

    companion object {
        fun create(
            manager: RequestDispatcher<out Action<*>>,
            options: RequestOptionsImpl,
            info: ActionArguments<out Action<*>>,
            handler: Handler?,
            requestCode: Long?,
            remoteName: ComponentName?,
            obtained: ServerTimestamp?
        ): ClientRequest {
            // The id comes from the options; `received` starts as null, and each of the three
            // statistics is built for this id.
            val requestId = options.requestIdentity
            return ClientRequest(
                manager,
                requestId,
                options,
                info,
                handler,
                requestCode,
                remoteName,
                obtained,
                null,
                Statistics.create(manager, "wait", requestId),
                Statistics.create(manager, "exec", requestId),
                Statistics.create(manager, "resp", requestId)
            )
        }

        // Appends fields in a fixed order for all builder outputs; reading `manager` and `options`
        // here raises failures on a released request whose options were never read.
        fun <T> OutputBuilder<T>.describe(request: ClientRequest, alternate: Boolean, index: Int? = null): OutputBuilder<T> {
            val builder = append("id", request.currentRequestId())
                .append("transactionRequestId", request.manager.transactionRequestId(request), false)
                .append("chunk", request.chunkState, false, alternate)
                .append("requestCode", request.requestCode, false)
                .append("state", request.state)
                .append("action", request.chunkPolicy.action)
                .append("created", request.createdDate, alternate = alternate)
                .append("subscribed", request.subscribed, false, alternate)
                .append("activated", request.activated, false, alternate)
                .append("submitted", request.submitted, false, alternate)
                .append("processed", request.processedAt, alternate = alternate)
                .append("duration", request.duration, false)
                .append("durationTotal", request.totalDuration(), false)
                .append("durationObtain", request.obtainDuration)
                .append("abortAttempted", request.abortAttemptedDate, false, alternate)
            return builder
                .append("synchronizedTime", request.received ?: request.obtained, alternate = alternate)
                .append("options", request.options, alternate = alternate)
        }

        fun formatShort(request: ClientRequest): String {
            return formatObject(
                request,
                "Request",
                null,
                *arrayOf<Any?>(
                    request.requestCode,
                    request.currentRequestId().name,
                    request.state,
                    request.activated,
                    request.subscribed,
                    request.submitted
                ),
                alert = request.state.final && request.state != RequestState.SUCCEEDED || request.obtained == null
            )
        }

        fun toBundle(request: ClientRequest, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle {
            // Uses `describe` for every field except the field index.
            return BundleOutput().describe(request, alternate).build() as PersistableBundle
        }

        fun toCsv(request: ClientRequest, type: OutputType<String>, alternate: Boolean, index: Int?): String {
            // The index is passed to both the CSV builder and `describe`.
            return CsvBuilder(index = index).describe(request, alternate, index).build() as String
        }

        fun format(request: ClientRequest, alternate: Boolean = false): String {
            // The alternate form is simply the short form.
            if (alternate) {
                return formatShort(request)
            }
            val requestId = request.currentRequestId()
            val originalName = requestId.identifier
            val name = requestId.name
            // The alias is shown only when the original identifier differs from the current name,
            // for example after a delegate supplied a different request id.
            val alias = if (originalName == name) null else originalName
            // The same rule as the short form's alert; it also decides whether `lastUpdate` is
            // shown.
            val failed = request.state.final && request.state != RequestState.SUCCEEDED || request.obtained == null
            return formatObject(
                request,
                "Request",
                null,
                *arrayOf<Any?>(
                    request.requestCode,
                    alias,
                    request.sequence,
                    name,
                    request.created,
                    request.processed,
                    request.duration,
                    request.state,
                    request.obtained,
                    request.received,
                    request.abortAttempted,
                    request.action,
                    if (failed) request.lastUpdate else null,
                    request.pendingChunks,
                    request.activated,
                    request.subscribed,
                    request.submitted
                ),
                alert = failed
            )
        }

        fun toJson(request: ClientRequest, type: OutputType<String>, alternate: Boolean): String {
            // Unlike CSV, JSON output carries no index.
            return JsonOutput().describe(request, alternate).build() as String
        }
    }
}

/** The three statistics a request keeps: time waiting for callbacks, executing them, and answering. */
internal object Statistics {

    /**
     * Every loop over statistics uses this order; `stats` maps each name to its field.
     */
    fun names(): List<String> = listOf("wait", "exec", "resp")

    /** Statistics of [name] for one request, limited by the client's stats options. */
    fun create(manager: RequestDispatcher<*>, name: String, requestId: MessageRecord): CallbackStatistics {
        // "wait" uses the wait limit, while "exec" and "resp" both use the exec limit; without
        // stats options or a limit the cap is `Long.MAX_VALUE`.
        val stats = manager.client.clientOptions.statsOptions
        val limit = if (name == "wait") stats?.waitLimit else stats?.execLimit
        return CallbackStatistics(name, limit ?: Long.MAX_VALUE, requestId, manager.client.statLogger)
    }
}
