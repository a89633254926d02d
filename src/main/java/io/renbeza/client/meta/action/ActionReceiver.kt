package io.renbeza.client.meta.action

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import io.renbeza.client.meta.logging.LogHolder
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.errorTagged
import io.renbeza.client.meta.logging.isError
import io.renbeza.client.meta.logging.isVerbose
import io.renbeza.client.meta.logging.isWarn
import io.renbeza.client.meta.logging.verboseTagged
import io.renbeza.client.meta.logging.warnTagged
import io.renbeza.client.meta.util.Affiliation
import io.renbeza.client.meta.util.ProcessHolder
import io.renbeza.client.meta.util.ProcessInfo
import io.renbeza.client.meta.util.ThreadScheduler
import io.renbeza.client.meta.util.formatDefault
import io.renbeza.client.meta.util.processInfoFor
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

/**
 * Registers itself as a [BroadcastReceiver] for the actions resolved from the methods of its scope and delivers
 * them to the subscribed methods.
 *
 * Uses the [ActionResolver] to resolve the actions and [RequestRouter] to resolve the error handler of the scope.
 */
internal open class ActionReceiver(
        context: Context?,
        open val handlerOrLooper: Any? = null,
        private val forTunnel: Boolean,
        scope: Any? = null,
        final override val processInfo: ProcessInfo,
        private val logProvider: LogHolder? = null,
        private val permission: String? = null,
        private val enforceProcess: Boolean = Defaults.enforceProcess,
        mapper: ((Message2) -> Triple<Message2, Boolean?, Array<Class<*>>?>)?
) : BroadcastReceiver(), Handler.Callback, ProcessHolder, Thrower {

    @JvmOverloads
    constructor(
            context: Context?,
            handlerOrLooper: Any? = null,
            scope: Any? = null,
            processInfo: ProcessInfo,
            logProvider: LogHolder? = null,
            permission: String? = null,
            enforceProcess: Boolean = Defaults.enforceProcess,
            forTunnel: Boolean = false,
    ) : this(
            context = context,
            handlerOrLooper = handlerOrLooper,
            forTunnel = forTunnel,
            scope = scope,
            processInfo = processInfo,
            logProvider = logProvider,
            permission = permission,
            enforceProcess = enforceProcess,
            mapper = null,
    )

    @JvmOverloads
    constructor(
            context: Context,
            handlerOrLooper: Any? = null,
            scope: Any? = null,
            module: String,
            affiliation: Affiliation,
            logProvider: LogHolder? = null,
            permission: String? = null,
            enforceProcess: Boolean = Defaults.enforceProcess,
            forTunnel: Boolean = false,
    ) : this(
            context = context,
            handlerOrLooper = handlerOrLooper,
            scope = scope,
            processInfo = processInfoFor(context, module = module, affiliation = affiliation),
            logProvider = logProvider,
            permission = permission,
            enforceProcess = enforceProcess,
            forTunnel = forTunnel,
    )

    /** Cancels the pending timeout task, if any. */
    @Volatile
    private var cancelTask: Runnable? = null

    /**
     * Without a scope, this receiver is scanned, so subclasses can declare the subscribed methods
     * themselves.
     */
    private val scope: Any = scope ?: this

    /**
     * Throws IllegalArgumentException when the context is null or has no application context.
     */
    val appContext: Context = context?.applicationContext
            ?: throw IllegalArgumentException("${processInfo.affiliation} - no application context: $context")

    /**
     * Resolved once at construction. DefaultErrorHandler rethrows, so failures surface when the
     * scope supplies no handler.
     */
    val errorHandler: Thrower = with(RequestRouter) { this@ActionReceiver.scope.toResult() } ?: DefaultErrorHandler()

    private val mapper: (Message2) -> Triple<Message2, Boolean?, Array<Class<*>>?> =
            mapper ?: { action -> Triple(action, null, null) }

    val log: Logger2? get() = logProvider?.log

    val handler: Handler by lazy { obtainHandler(forTunnel) }

    /**
     * Always tunneled, whatever forTunnel is, so messages sent through it reach handleMessage.
     * This is a separate handler from the one in handler.
     */
    val messenger: Messenger by lazy { Messenger(obtainHandler(true)) }

    private val actions: MutableMap<String, Subscription> = ConcurrentHashMap()

    /**
     * Lazy without synchronization, so the first read must happen on one thread. Reading it fills
     * actions as a side effect, so actions stays empty until the filter is first read.
     */
    val filter: IntentFilter by lazy(LazyThreadSafetyMode.NONE) {
        val clazz = this.scope::class.java

        // Declared methods include private ones but not inherited ones. Public methods, inherited
        // ones included, are scanned only when the class declares none.
        val methods = clazz.declaredMethods.takeIf { it.isNotEmpty() } ?: clazz.methods

        for (method in methods) {
            val (action, annotation) = ActionResolver.resolve(method, processInfo.module, processInfo.affiliation, false)
            if (action != null) {
                val r = this.mapper(action)
                val mapped = r.first
                // The run-once flag comes from the mapper first, then the RunOnce annotation, and
                // is false if neither gives one.
                val once = r.second ?: (annotation as? RunOnce)?.once ?: false
                val expClazzes = r.third
                // Subscriptions are keyed by the mapped qualified name. A second method resolving
                // to the same name fails with IllegalStateException.
                val prev = actions.put(mapped.qualified, Subscription(mapped, method, once, expClazzes))
                check(prev == null) {
                    "duplication action: ${mapped.qualified}: $mapped ~= $prev"
                }
            }
        }

        IntentFilter().apply {
            for ((_, action) in actions) {
                // actions starting a component are only added when they unbind
                val m: Message2 = action.action
                // Actions that start a component stay subscribed, but they join the broadcast
                // filter only in UNBIND mode. Otherwise they are reached only through
                // handleMessage or dispatch.
                if (m.startClass == null || m.connect == ConnectMode.UNBIND) {
                    addAction(m.qualified)
                }
            }
            // An empty scope fails here with IllegalStateException, after logging every scanned
            // method with its annotations.
            check(!actions.isEmpty()) {
                if (log.isError) {
                    log?.errorTagged(processInfo.affiliation.toString(), "__c303d225cc3c8e09b968bf0f7445ded2ad5e5df62435b077a06179c7fb78e415__%s__514b3dfa2466d6745ab1760cadcc0cb3__%s__ad92185bf28b08129d0f35a0dcc011bf__%d__d26625994e4d946c5e23c758711fc360__%s__1b98ce22e8b882a24b047a8c7358d911__%s", this@ActionReceiver, clazz.name, methods.size, methods.map { method -> val annotations = method.annotations; if (annotations.isEmpty()) method.toString() else "$method=${annotations.toList()}" }, try { listOf(CollateAnnotation::class, RunOnce::class, CollateAnnotationAlt::class, ConnectAnnotation::class) } catch (t: Throwable) { null })
                }
                "missing actions: ${this@ActionReceiver}"
            }
        }
    }

    fun finalize() {
        // only reads the log and the affiliation
        val log = this.log
        val aff = processInfo.affiliation
    }

    fun unregister() {
        val log = this.log
        val aff: Affiliation = processInfo.affiliation

        try {

            if (log.isVerbose) log?.verboseTagged(aff.toString(), "__b1ab8e84e53e5db04bb2037000d3da37e2f1cfff5317e4427d3f6e0227793b4c__%s", this)

            // The timeout is cancelled before unregistering, so it cannot fire after the receiver
            // is gone.
            cancelTask?.run()
            appContext.unregisterReceiver(this)
        } catch (err: Throwable) {
            // Unregistering a receiver that was never registered throws IllegalArgumentException.
            // The warning is logged only once actions were resolved.
            if (!actions.isEmpty() && log.isWarn) {
                log?.warnTagged(aff.toString(), "__3a42b68da983a565179a68e45b5427a544deab58d48110f6a28b6343e2ceb8c9__%s__1b98ce22e8b882a24b047a8c7358d911__%s", this, err)
            }
        }
    }


    /**
     * An action subscribed to a method of the scope.
     */
    inner class Subscription(val action: Message2, val method: Method, val once: Boolean, parameters: Array<Class<*>>?) {

        private val parameters: Array<Class<*>> = parameters ?: method.parameterTypes

        /**
         * Restores the call from [args] and runs it keyed on its action when the action has a sequence.
         *
         * @param args The extras of the action.
         * @param replyTo the reply messenger, if any.
         */
        fun deliver(args: Bundle, replyTo: Messenger? = null) {
            val call = RequestRouter.restoreCall(appContext, action, enforceProcess, args, replyTo)

            // A call that cannot be restored is dropped without reporting.
            if (call == null) return

            val (action, time, process, err) = call
            val sequence: Int? = action.sequence

            // Calls without a sequence are not run. Calls with one are scheduled under the action
            // key.
            if (sequence != null) {
                ThreadScheduler.runOnKey(action.key(), "r", r = DeliveryRunnable(err, this, args, action, sequence, process, time))
            }
        }

        fun describe(identity: Boolean): String {
            // ":1" marks a run-once subscription.
            val text: String = "$action=${method.name}${if (once) ":1" else ""}"
            return if (identity) formatDefault(this, text) else text
        }

        override fun toString(): String {
            return describe(identity = false)
        }

        /** Invokes the subscribed method on the scope; a failure is reported through [fail] with the restored error. */
        private inner class DeliveryRunnable(private val err: MessageException?, private val subscription: Subscription, private val intentBundle: Bundle, private val action: Message2, private val sequence: Int, private val process: ProcessInfo, private val time: Long) : Runnable {
            override fun run() {
                try {
                    // Each parameter gets the bundle if its type accepts it, otherwise null. For
                    // example, (Bundle, String) receives (bundle, null).
                    val values: Array<Any?> = subscription.parameters.map { type -> if (type.isInstance(intentBundle)) intentBundle else null }.toTypedArray()
                    // Needed because declaredMethods may hold private methods.
                    subscription.method.isAccessible = true
                    subscription.method.invoke(scope, *values)
                } catch (t: Throwable) {
                    // Any failure is reported with the error restored from the call, not with the
                    // thrown t; without a restored error, t is wrapped.
                    fail(scope, err ?: MessageException(t.message, action, subscription.method, cause = t))
                }
            }
        }
    }

    /** Returns a handler for [handlerOrLooper], tunneling messages to this receiver when [forTunnel] is set. */
    fun obtainHandler(forTunnel: Boolean): Handler {
        val provided: Handler? = ThreadScheduler.handlerFrom(handlerOrLooper)

        val (handler: Handler, isProvided: Boolean) =
                if (provided != null) {
                    val tunneled: Handler = if (forTunnel) {
                        // A provided tunneling handler is reused as is. Any other handler is
                        // replaced by a tunneling one on its looper.
                        if (provided is TunnelHandler && provided.isTunneled) provided
                        else TunnelHandler(provided)
                    } else {
                        provided
                    }
                    tunneled to true
                } else {
                    val looper = handlerOrLooper?.let { ThreadScheduler.looperFrom(it) }
                    val isLooperProvided = looper != null;
                    // Falls back to the main looper, and then the looper counts as not provided.
                    val actual = looper ?: Looper.getMainLooper()
                    TunnelHandler(looper = actual, forTunnel = forTunnel) to isLooperProvided
                }

        val aff = processInfo.affiliation
        val log = this.log

        // Delivery on the main thread is allowed but warned about.
        if (ThreadScheduler.isMainThread(handler) && log.isWarn) {
            log?.warnTagged(aff.toString(), "__8f6c874710a077c918aaea54cada50ec__%s__ab0523462b9990348375dbe6e9cd299248ebd9a042150aa649e269461c6441d4__%s", if (isProvided) "provided" else "used", if (handler is TunnelHandler) handler.toString() else "$handler - $this")
        }

        return handler
    }

    /** Registers this receiver without a timeout. */
    fun registerWithoutTimeout() = registerWithTimeout(timeout = null, onTimeout = null)

    /**
     * Registers this receiver for its [filter].
     *
     * When exactly one action is subscribed, [onTimeout] is scheduled after [timeout] (default 2500 ms); the task is
     * removed when the receiver is unregistered.
     *
     * @param onTimeout a callback to run if the timeout is reached, if any.
     */
    fun registerWithTimeout(timeout: Long?, onTimeout: TimeoutCallback?): ActionReceiver = apply {

        // Reading the filter resolves the actions before registration.
        val filter: IntentFilter = filter

        // The flag exists from API 33. It keeps broadcasts from other apps away from this
        // receiver.
        if (Build.VERSION.SDK_INT >= 33)
            appContext.registerReceiver(this, filter, permission, handler, Context.RECEIVER_NOT_EXPORTED)
        else
            appContext.registerReceiver(this, filter, permission, handler)

        val aff = processInfo.affiliation
        val log = this.log
        if (log.isVerbose) log?.verboseTagged(aff.toString(), "__d29ce617d3bf3c27c3690358eeb8c7c0a26d1dd900b40fd37e582b801220875e__%s", this)

        // A timeout is scheduled only for a receiver with exactly one action, after 2500 ms unless
        // a timeout is given.
        if (onTimeout != null && actions.size == 1) {
            val start = System.currentTimeMillis()
            val action = actions.keys.first()
            val key = "to:${action}"
            val log = this.log
            val runnable: Runnable? = ThreadScheduler.scheduleTimeout(handler, timeout ?: 2500L, log, key, action, TimeoutRunnable(action, this, onTimeout, start))
            // With no scheduled task, nothing is left for unregister to cancel.
            if (runnable != null) {
                cancelTask = Runnable {
                    // Clears itself first, so a second cancel does nothing.
                    cancelTask = null
                    handler.removeCallbacks(runnable)
                }
            }
        }
    }

    /**
     * Hands [ae] to the error handler, or throws it when this receiver is its own error handler.
     */
    override fun fail(scope: Any?, ae: MessageException) {
        val delegate: Thrower = errorHandler
        // Identity check: a receiver that is its own handler throws rather than calling itself
        // again.
        if (delegate !== this) delegate.fail(scope, ae)
            else throw ae
    }

    /**
     * Routes the [intent] to the subscription of its action, if any.
     */
    fun dispatch(intent: Intent?): Boolean = dispatchWithSequence(intent)

    /**
     * Routes the [intent] to the subscription of its action, if any, storing [sequence] in its extras when given.
     * Registers this receiver first if no actions are resolved yet.
     */
    fun dispatchWithSequence(intent: Intent?, sequence: Int? = null): Boolean {

        if (intent == null) return false
        val action: String = intent.action ?: return false
        val extras: Bundle = intent.extras ?: return false

        if (sequence != null) {
            // The previous value, Int.MIN_VALUE when absent, is read only for logging and is then
            // overwritten.
            var amendment = extras.getInt("_${ActionResolver.sequenceKey}", Int.MIN_VALUE)
            val aff = processInfo.affiliation
            val log = this.log
            if (log.isVerbose) log?.verboseTagged(aff.toString(), "__d2b1190edf84af9bc95801d8efa3076ded76a3cbd29f418dbf24f1b69c573760__%d__0e0aa9e40ed2ab5eccb2e6dd64298425__%d__8aa66d15da883ea3d1cdb08189e64d68__%s", sequence, amendment, this)
            amendment = sequence
            extras.putInt("_${ActionResolver.sequenceKey}", amendment)
        }

        // Empty actions means the filter was never read. Registering resolves the actions and also
        // registers for broadcasts.
        if (actions.isEmpty()) registerWithoutTimeout()

        // The subscription must also match the action string, not only its key.
        val subscription = actions[action]?.takeUnless { subscription -> !subscription.action.matches(action) }
        return if (subscription == null) {
            false
        } else {
            // Delivery is asynchronous on handler. True means only that it was posted.
            ThreadScheduler.post(handler, r = ActionRunnable(subscription, extras))
            true
        }
    }

    /** Returns the description of the instance. */
    open fun describe(identity: Boolean): String {
        // "!" marks a pending timeout.
        val text: String = "${processInfo}: ${actions.keys}${if (cancelTask != null) "!" else ""}"
        return if (identity) formatDefault(this, text) else text
    }

    override fun toString(): String = describe(identity = true)

    /**
     * Handler on the given looper, using this receiver as its callback when tunneling.
     */
    inner class TunnelHandler(looper: Looper, forTunnel: Boolean) : Handler(looper, if (forTunnel) this@ActionReceiver else null) {

        private val tunneled: Boolean = forTunnel

        constructor(handlerOrLopper: Any) : this(ThreadScheduler.looperFrom(handlerOrLopper)!!, true)

        val isTunneled: Boolean
            get() = tunneled

        override fun toString(): String {
            return "Handler[${if (ThreadScheduler.isMainThread(this)) "!" else ""}${if (tunneled) "<->" else ""}${this@ActionReceiver}]"
        }
    }

    /**
     * Delivers a message sent to a tunneling handler to the subscription of its action.
     */
    final override fun handleMessage(message: Message): Boolean {
        val bundle: Bundle = message.data ?: return false
        // The class loader is set so parcelable extras unmarshal with this library's classes.
        bundle.classLoader = RequestRouter::class.java.classLoader

        // Messages without an action name are ignored.
        val action = bundle.getString("_${ActionResolver.actionKey}") ?: return false
        val sub = actions[action]

        if (sub != null) {
            sub.deliver(args = bundle, replyTo = message.replyTo)
        }

        // Always false, so the handler's own handleMessage still runs after delivery.
        return false
    }

    /**
     * Receives broadcast intents listed in the [IntentFilter] and delivers them to the subscription of their action.
     *
     * @param context the context in which this receiver is operating.
     * @param intent the received intent.
     */
    final override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an action or extras are ignored.
        val action = intent.action ?: return
        val bundle: Bundle = intent.extras ?: return
        bundle.classLoader = RequestRouter::class.java.classLoader

        actions[action]?.deliver(args = bundle)
    }

    /** Error handler used when the scope provides none; rethrows the error. */
    private class DefaultErrorHandler : Thrower {
        override fun fail(scope: Any?, ae: MessageException) {
            throw ae
        }
    }

    private class ActionRunnable(private val subscription: Subscription, private val intentBundle: Bundle) : Runnable {
        override fun run() {
            subscription.deliver(args = intentBundle)
        }
    }

    private class TimeoutRunnable(private val action: String, private val receiver: ActionReceiver, private val callback: TimeoutCallback, private val start: Long) : Runnable {
        override fun run() {
            callback.onTimeout()
        }
    }
}
