package io.renbeza.client.meta.dispatch

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.FailureException
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.RequestOptions
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.defaultLocale
import io.renbeza.client.requestHandler
import io.renbeza.client.meta.CallbackIds
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.MessageRecord
import java.util.UUID
import io.renbeza.client.RequestHandler
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.isDisposed

/**
 * Runs one dispatched action and records an ExecutionStat for it. A disposed action is logged and
 * skipped, unless its actionHash is 110.
 */
internal class ExecLambda(
    public val action: Any,
    public val actionHash: Int,
    public val entry: ClientRequest?,
    public val isScheduled: Boolean,
    public val request: MonitoredHandler?,
    public val actionLabel: String,
    public val delegate: RequestHandler,
    public val dispatcher: RequestDispatcher<*>,
    public val params: Long?,
    public val values: Any?
) : () -> Unit {

    override fun invoke() {
        val disposed = action.isDisposed(false)
        if (disposed && actionHash != 110) {
            CallbackDispatcher.currentLogger?.let { logger: Logger2 ->
                val message = if (logger.isLoggable(5)) {
                    val actionText = action.toString()
                    // The entry id is logged in preference to the action text, which is used only
                    // when there is no entry.
                    val loggedObject: String = entry?.id ?: actionText
                    val client = CallbackDispatcher.currentClient
                    logger.createEvent(
                        IllegalStateException("!dispatch: $actionLabel ~ $loggedObject", null).withAppSwitchTraceOf(client),
                        "Cannot dispatch, disposed: %s ~ %s",
                        actionLabel,
                        actionText
                    )
                } else null

                when (message) {
                    is LogEvent -> logger.log(logger.tag, 5, message)
                    null -> {}
                    else -> logger.log(logger.tag, 5, message as Any?)
                }
            }
            return
        } else {
            // The hash is marked in progress before the run, and removed again after the stat is
            // enqueued below.
            entry?.pendingChunks?.add(actionHash)
            val startedAt: Long = System.currentTimeMillis()
            try {
                // A non-Action value throws ClassCastException here, which is handled by the catch
                // like any failure of onFinal.
                action as Action<*>
                delegate.onFinal(dispatcher, params, entry as Request, values)
            } catch (error: Throwable) {
                // A failure is stored as pending rather than thrown, and takePendingFailure then
                // reports it through raiseSuppressed. If storing it throws, the stat is still
                // recorded and that error is rethrown.
                try {
                    CallbackDispatcher.setPendingFailure(error to false)
                } catch (finalError: Throwable) {
                    val pending: Pair<Throwable?, Boolean> = CallbackDispatcher.takePendingFailure()
                    val pendingError: Throwable? = pending.first
                    val pendingFlag: Boolean = pending.second
                    val clientDisposed: Boolean = CallbackDispatcher.isClientResumed()
                    val stats = CallbackRecord(actionHash, startedAt, "exec", clientDisposed, isScheduled, disposed, pendingError)
                    entry?.let { record ->
                        QueueHelper.enqueue(record, stats).remove(actionHash)
                    }
                    request?.execStats?.record(stats)
                    CallbackDispatcher.raiseSuppressed(actionHash, pendingError, pendingFlag)
                    throw finalError
                }
            }
            // This is the same bookkeeping as the catch path, so each run that gets past the
            // disposed check records exactly one stat.
            val pending: Pair<Throwable?, Boolean> = CallbackDispatcher.takePendingFailure()
            val pendingError: Throwable? = pending.first
            val pendingFlag: Boolean = pending.second
            val clientDisposed: Boolean = CallbackDispatcher.isClientResumed()
            val stats = CallbackRecord(actionHash, startedAt, "exec", clientDisposed, isScheduled, disposed, pendingError)
            entry?.let { record ->
                QueueHelper.enqueue(record, stats).remove(actionHash)
            }
            request?.execStats?.record(stats)
            CallbackDispatcher.raiseSuppressed(actionHash, pendingError, pendingFlag)
        }
    }
}

/**
 * The base of the request managers (transactions, config): turns an action into a [ClientRequest]
 * (its [ActionArguments] from [createOperation], its options from [createOptions]), keeps it in the
 * shared [RequestRegistry] while it is open, hands it to the caller, sends it through [registry]
 * when processed and, once the payment app answered or the request was aborted, files an
 * [ActionRequest] record and calls the action back with its result or failure.
 */
internal abstract class RequestDispatcher<A : Action<*>>(val requests: RequestRegistry<A>) : Manager<A>, ActionRequests<A> by requests {

    override val client: RenbezaClient get() = requests.client

    override val log: io.renbeza.client.meta.log.MessageLogger get() = client.log

    /** How many requests of this manager may be processing at once. */
    open val concurrencyLimit: Int get() = 1

    /** The channel requests of this manager are sent through. */
    abstract val registry: io.renbeza.client.meta.bundle.RequestSender<A>

    abstract fun createOptions(requestId: MessageRecord): RequestOptionsImpl

    abstract fun createOperation(action: A, operation: Int): ActionArguments<A>?

    abstract fun classForMessage(messageId: MessageId): Class<out A>?

    abstract fun actionClass(action: A): Class<out A>?

    /** The module of the messages the payment app answers this manager's actions with. */
    open val responseModule: Int get() = 10

    /** The action class whose message has this identifier, e.g. 1000 for a payment. */
    fun classForId(identifier: Int): Class<out A>? = classForMessage(MessageId(identifier, responseModule))

    /** The name of this manager's view of the requests. */
    val name: String get() = requests.name

    abstract fun lookup(type: Class<out A>, internal: Boolean): ActionMeta<A>?

    private val metas = java.util.concurrent.ConcurrentHashMap<Class<out A>, ActionMeta<A>>()

    /** The meta of the action's class, looked up once per class. */
    fun actionClassOf(action: A): ActionMeta<A>? {
        val type = actionClass(action) ?: return null
        return metas[type] ?: lookup(type, false)?.also { metas[type] = it }
    }

    override fun options(request: Request): RequestOptions = (request as ClientRequest).options

    /** The transaction a request is about (its own for a card transaction), for its record; null for none. */
    open fun describe(request: ClientRequest): String? = null

    /** The id the payment app knows the request's transaction by: the request's uuid. */
    fun transactionRequestId(request: ClientRequest): String = request.requestId.uuidText

    open fun createFailure(reason: Any?, request: Request, result: Any?, callbackId: Int?): FailureImpl {
        val failure = FailureImpl.fromReason(reason ?: "no result", request)
        failure.setCallbackId(callbackId, false)
        if (result != null && failure.value == null) failure.setValue(result)
        return failure
    }

    /** Reads the options the payment app sent back with a request into [options]. */
    open fun applyLocale(options: RequestOptionsImpl, request: PersistableBundle): RequestOptionsImpl = options

    /** Logs the options the connected payment app can't honour; a failure stops the request. */
    open fun logUnsupportedOptions(options: RequestOptionsImpl, capabilities: RenbezaCapabilities): FailureImpl? = null

    /**
     * An intermediate message of the payment app for [request]: true when handled here, null
     * when this manager has nothing to do with it.
     */
    open fun onMessage(
        request: ClientRequest,
        message: MessageRecord,
        data: Any?,
        callback: (Request, MessageRecord, Any?, ActionMeta.Param?, PersistableBundle?, Any?, Boolean) -> Int?
    ): Boolean? = null

    /** Gives the request's options the store's locale as the default app locale. */
    fun applyOptions(request: ClientRequest, options: RequestOptionsImpl) {
        client.clientManager.capabilities.defaultLocale()?.let { options.systemLocale = it }
    }

    // ---- creating requests

    /** A new request id for [info]. */
    protected fun newRequestId(info: ActionArguments<A>, requestCode: Long?): MessageRecord {
        val uuid = UUID.randomUUID()
        return MessageRecord("pos", info.descriptor.messageId, uuid, uuid.toString(), requestCode, null, null, System.currentTimeMillis(), null)
    }

    /**
     * Creates the request of [action]; an action this manager can't make arguments for, or a
     * disposed client, fails at once (thrown). The [ResponseHandler] then registers it as open,
     * unless too many are, and hands it to [handler] or [callback] (the rejection likewise).
     * Returns the request and whether it was registered.
     */
    protected fun obtain(action: A, operation: Int, requestCode: Long?, handler: RequestHandlerOnRequest?, callback: CallerCallback<Request>?): Pair<ClientRequest, Boolean> {
        val started = System.currentTimeMillis()
        if (requests.disposed) {
            FailureImpl(requestCode = requestCode, code = 330, detailedCode = 93, message = "client disposed: $action").raiseFailureException(null)
        }
        val info = createOperation(action, operation)
            ?: FailureImpl(requestCode = requestCode, code = io.renbeza.client.Failures.INVALID_USAGE, detailedCode = 100, message = "unsupported action: $action").raiseFailureException(null)
        val options = createOptions(newRequestId(info, requestCode))
        val remoteName = io.renbeza.client.meta.bundle.ClientComponents.attach(client).remoteName()
        val request = ClientRequest.create(this, options, info, null, requestCode, remoteName, client.serverTimestamp)
        ResponseHandler<Any?>(started, client.clientManager.connected, this, handler, action, null, callback).invoke(request, null, operation)
        val registered = synchronized(requests.monitor) { requests.storage.requests[request.id] === request }
        return request to registered
    }

    /** Ends a request the open requests had no room for, telling its action why. */
    fun reject(request: ClientRequest?, response: Any?) {
        val failure = failureOf(response) ?: FailureImpl.fromReason(response ?: "rejected")
        if (request != null) finish(request, RequestState.NOT_PROCESSED, null, failure)
    }

    override fun requestFor(action: A, requestCode: Long?, callback: RequestHandlerOnRequest?): Boolean =
        dispatch(action, 100, requestCode, callback)

    /**
     * Creates the request and hands it to [handler] (else to the action's own onRequest) on the
     * request's handler. Returns whether the request was taken.
     */
    fun dispatch(action: A, operation: Int, requestCode: Long?, handler: RequestHandlerOnRequest?): Boolean =
        obtain(action, operation, requestCode, handler ?: action as? RequestHandlerOnRequest ?: client.clientOptions.requestHandler(action), null).second

    /** Creates the request and gives it, or why it could not be made, to [callback]. */
    fun dispatchWithCallback(callback: CallerCallback<Request>?, action: A, requestCode: Long?): Boolean {
        return try {
            obtain(action, 110, requestCode, null, callback).second
        } catch (e: FailureException) {
            MainHandler.postDelayed(0L, null, "cb:$action") { callback?.invoke(null, e.failure) }
            false
        }
    }

    /**
     * Creates the request at once and returns it; [options] shape it, the action's own
     * onRequest sees it, then it is processed unless [process] is false (null: unless onRequest
     * already did). A request not processed within [timeout] ms ends as NOT_PROCESSED.
     */
    fun request(action: A, requestCode: Long?, process: Boolean?, timeout: Long, options: RequestHandlerOnRequestOptions?): Request {
        val (request, registered) = obtain(action, 200, requestCode, null, null)
        if (!registered) {
            FailureImpl(requestId = request.requestId, requestCode = requestCode, code = 250, detailedCode = 330, message = "too many pending requests").raiseFailureException(request)
        }
        (options ?: action as? RequestHandlerOnRequestOptions ?: client.clientOptions.requestHandler(action))?.onRequestOptions(request, request.options)
        (action as? RequestHandlerOnRequest ?: client.clientOptions.requestHandler(action))?.onRequest(request)
        if (process != false && request.state == RequestState.CREATED) {
            process(request)
        }
        if (request.state == RequestState.CREATED) {
            MainHandler.postDelayed(timeout, null, "np:${request.id}") {
                if (request.state == RequestState.CREATED) {
                    finish(request, RequestState.NOT_PROCESSED, null,
                        FailureImpl(requestId = request.requestId, requestCode = requestCode, code = 330, detailedCode = 95, message = "not processed within ${timeout}ms"))
                }
            }
        }
        return request
    }

    /** Creates the request, applies [options] and processes it at once. */
    fun submit(action: A, requestCode: Long?, options: RequestHandlerOnRequestOptions?): Boolean {
        val (request, registered) = obtain(action, 210, requestCode, null, null)
        if (!registered) {
            reject(request, FailureImpl(requestId = request.requestId, requestCode = requestCode, code = 250, detailedCode = 330, message = "too many pending requests"))
            return false
        }
        (options ?: action as? RequestHandlerOnRequestOptions ?: client.clientOptions.requestHandler(action))?.onRequestOptions(request, request.options)
        dispatchCallback(request, CallbackIds.CALLBACK_ON_REQUEST) {
            (action as? RequestHandlerOnRequest ?: client.clientOptions.requestHandler(action))?.onRequest(request)
        }
        return process(request)
    }

    /** Like [submit]: the options handler shapes the request, which is then processed. */
    fun enqueue(action: A, requestCode: Long?, options: RequestHandlerOnRequestOptions?): Boolean =
        submit(action, requestCode, options)

    // ---- processing

    /**
     * Sends the request to the payment app. Only a CREATED request is sent, and only while fewer
     * than [concurrencyLimit] requests of this manager are processing.
     */
    override fun process(request: Request): Boolean {
        request as ClientRequest
        val busy = synchronized(requests.monitor) {
            if (request.state != RequestState.CREATED) return false
            val processing = requests.requested().count { it.state.processing }
            if (processing >= concurrencyLimit) {
                true
            } else {
                request.state = RequestState.PROCESSING
                request.processed = System.currentTimeMillis()
                false
            }
        }
        if (busy) {
            // It waits, still CREATED, until a processing request of this manager ends.
            log.log(4, "%d request(s) already processing, waiting: %s", concurrencyLimit, request)
            waiting.add(request)
            return true
        }
        val capabilities = client.clientManager.capabilities as? RenbezaCapabilities
        val unsupported = capabilities?.let { logUnsupportedOptions(request.options, it) }
        if (unsupported != null) {
            finish(request, RequestState.FAILED, null, unsupported)
            return false
        }
        // The privileges the payment app granted must cover the action (and its arguments).
        @Suppress("UNCHECKED_CAST")
        val descriptor = request.info.descriptor as ActionMeta<A>
        val privileges = descriptor.privilegesResolver?.invoke(request.info as ActionArguments<A>, descriptor.privileges) ?: descriptor.privileges
        if (capabilities != null && !privileges.accepts(capabilities)) {
            finish(request, RequestState.FAILED, null, FailureImpl(requestId = request.requestId, requestCode = request.requestCode,
                code = io.renbeza.client.Failures.INSUFFICIENT_PRIVILEGES, message = "$privileges: ${request.action}"))
            return false
        }
        registry.process(request, 0) { response, failure, _ -> complete(request, response, failure) }
        return true
    }

    /** Requests to process once fewer than [concurrencyLimit] are processing. */
    private val waiting = java.util.concurrent.ConcurrentLinkedQueue<ClientRequest>()

    /** The answer of the payment app for [request]: its result, or why it failed. */
    fun complete(request: ClientRequest, response: Any?, failure: Any? = null) {
        if (failure == null) {
            finish(request, RequestState.SUCCEEDED, response, null)
        } else {
            finish(request, if (request.abortAttempted?.let { it > 0 } == true) RequestState.ABORTED else RequestState.FAILED,
                response, createFailure(failure, request, response, null))
        }
    }

    /** Aborts [request]: one never sent ends at once, one being processed stops waiting for its reply. */
    fun abort(request: ClientRequest, detailedCode: Int, message: String, coerced: Boolean): Pair<Boolean, FailureImpl?> {
        val failure = FailureImpl(requestId = request.requestId, requestCode = request.requestCode, code = io.renbeza.client.Failures.ABORTED,
            detailedCode = detailedCode, origin = if (coerced) Tier.REMOTE else Tier.LOCAL, message = message)
        val aborted = when (request.state) {
            RequestState.CREATED -> true
            // Its pending reply is dropped, so it ends here.
            RequestState.PROCESSING -> registry.abort(request, failure)
            else -> return false to null
        }
        // The abort handler given with the abort, else the action's own, else the client's,
        // learns the outcome first, while the request is still live.
        val onAbort = request.abortHandler ?: request.action as? RequestHandlerOnAbort ?: client.clientOptions.requestHandler(request.action)
        if (onAbort != null) {
            dispatchCallback(request, CallbackIds.CALLBACK_ON_ABORT) {
                RequestAbortTask(request, CallbackIds.CALLBACK_ON_ABORT, request, false, request.handler as? MonitoredHandler, "onAbort", onAbort, request, if (aborted) failure else null).invoke()
            }
        }
        if (aborted) {
            finish(request, RequestState.ABORTED, null, failure)
        }
        return aborted to failure
    }

    /**
     * Checks again after [delay] ms that a request which must stay in the background still does:
     * if the app is in the foreground by then, the request is aborted with [code] (coerced).
     * False when the request is already final.
     */
    fun defer(request: ClientRequest, code: Int, delay: Long): Boolean {
        if (request.state.final) return false
        val check = AbortStaleRequestAction<Any?>(client.clientManager, request, this, request.requestId.uuid, code)
        return MainHandler.postDelayed(delay, log, "stale:${request.id}") { check() } != null
    }

    /**
     * Ends [request] in [state]: it leaves the open requests, a record of it is filed (the oldest
     * records make room past the store's capacity), the action gets its result or failure, and
     * the request is disposed.
     */
    fun finish(request: ClientRequest, state: RequestState, result: Any?, failure: FailureImpl?) {
        synchronized(requests.monitor) {
            if (request.state.final) return
            updateRecord(request, state, null, null, failure ?: result)
        }
        waiting.remove(request)
        waiting.poll()?.let { next -> MainHandler.postDelayed(0L, null, "next:${next.id}") { process(next) } }
        // The action's callbacks run on the request's handler, each recording its stats: the result
        // or the failure, then onFinal (the action's, else the client's request handler); the
        // request is disposed after them.
        val monitored = request.handler as? MonitoredHandler
        @Suppress("UNCHECKED_CAST")
        val action = request.action as Action<Any?>
        if (failure == null) {
            dispatchCallback(request, CallbackIds.CALLBACK_ON_SUCCESS) {
                SuccessTask(request, CallbackIds.CALLBACK_ON_SUCCESS, request, false, monitored, "onSuccess", action, request, result).invoke()
            }
        } else {
            dispatchCallback(request, CallbackIds.CALLBACK_ON_FAILURE) {
                ExecuteRequestTask(request, CallbackIds.CALLBACK_ON_FAILURE, request, false, monitored, "onFailure", this, request, failure).invoke()
            }
        }
        val finalHandler = action as? RequestHandler ?: client.clientOptions.requestHandler(action)
        if (finalHandler != null) {
            dispatchCallback(request, CallbackIds.CALLBACK_ON_FINAL) {
                ExecLambda(action, CallbackIds.CALLBACK_ON_FINAL, request, false, monitored, "onFinal", finalHandler, this, request.requestCode, result ?: failure).invoke()
            }
        }
        dispatchCallback(request, CallbackIds.CALLBACK_ON_FINAL) { request.dispose(true) }
    }

    /**
     * Files the record of [request] in [state] (a final state takes the request out of the open
     * ones; the oldest records make room past the store's capacity). A [callback] (a delayed
     * result) is asked again on each resume of the app until it is done, or forced at [deadline].
     */
    fun updateRecord(request: ClientRequest, state: RequestState, callback: ((Boolean?, Boolean, Boolean) -> Boolean)? = null, deadline: Long? = null, result: Any? = null) {
        val record = synchronized(requests.monitor) {
            request.state = state
            val storage = requests.storage
            if (state.final) {
                storage.requests.remove(request.id)
                request.duration = request.processed?.let { System.currentTimeMillis() - it }
                storage.processedCount++
            }
            ActionRequest(
                request.requestId, describe(request), null, request.requestCode, request.requestId.retry, state,
                request.duration, request.info.descriptor, result ?: storage.records[request.id]?.result, ActionStats(request),
                request.waitStats, request.execStats, request.respStats
            ).also { record ->
                storage.records[request.id] = record
                while (storage.records.size > storage.capacity) {
                    storage.records.remove(storage.records.keys.first())
                }
            }
        }
        if (callback != null) {
            record.observe(callback, client.clientManager.resumeTracker, deadline)
        }
    }

    // ---- callbacks

    /** Runs [block] for [request] on its handler, or on the main thread. */
    fun dispatchCallback(request: ClientRequest?, code: Int, block: () -> Unit) {
        with(CallbackDispatcher) {
            (request?.handler ?: MainHandler.main).schedule(code, request) { block() }
        }
    }

    /**
     * An intermediate result of the payment app that the action's meta has a callback for:
     * gives the callback's parameter and the [value] to [block]. False when there is none.
     */
    fun <T> handleResult(request: ClientRequest, messageId: MessageId, value: T?, code: Int, block: (ActionMeta.Param, T) -> Unit): Boolean {
        val param = request.info.descriptor.callbacks[messageId] as? ActionMeta.Param ?: return false
        if (value == null) return false
        dispatchCallback(request, code) { block(param, value) }
        return true
    }

    override fun toString(): String = "${javaClass.simpleName}(${requests.name})"
}

/** The names of the operations a request can be made with, for the action statistics. */
internal object OperationNames {
    fun nameOf(operation: Int): String = when (operation) {
        100 -> "requestFor"
        110 -> "dispatchWithCallback"
        200 -> "request"
        210 -> "submit"
        300 -> "suspend"
        else -> operation.toString()
    }
}

/** The engine of the dispatch tasks is the request's dispatcher. */
internal typealias RequestEngine<T, B, C, D, E> = RequestDispatcher<*>
