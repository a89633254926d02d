/*
 * Binds an Android service by trying a queue of candidate intents one at a time until one
 * connects, and hands the resulting binder to a ConnectionStrategy that turns it into a typed
 * connection. ComponentState holds the pending intents, the per-package failures and the component
 * the connector has settled on, and doBind always binds the head of that queue. Failures from the
 * system callbacks, from a bind timeout or from a rejected bind go through handleReason, which
 * drops the head intent (or retries it once for a null binding), unbinds and binds the next one.
 * When the queue is empty, the strategy's onConnectionFailed runs asynchronously with the last
 * recorded Throwable. The binding and bound samplers track whether a bind was attempted or
 * accepted, and unbind resets both and discards the current Connection.
 */
package io.renbeza.client.meta.connection

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.util.Log
import io.renbeza.client.meta.bundle2.IntentResolver
import io.renbeza.client.meta.connection.ConnectionException.ErrorKind
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.ValueFormatter
import io.renbeza.client.meta.logging.tryLog
import io.renbeza.client.meta.util.AppOptions
import io.renbeza.client.meta.util.Disposable
import io.renbeza.client.meta.util.Moment
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.Sampler
import io.renbeza.client.meta.util.findCause
import io.renbeza.client.meta.util.formatBits
import io.renbeza.client.meta.util.formatDefault
import io.renbeza.client.meta.util.runAfter
import io.renbeza.client.meta.util.runAsync
import io.renbeza.client.meta.util.runKeyed
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.Locale

class ServiceConnector<C : BoundConnection>(private val options: ConnectionSpec, private val delegate: ConnectionStrategy<C>) {

    /**
     * All three factories build a ConnectionSpec. They pass the strategy's name only when it
     * implements Named, and null otherwise. The default bind timeout is 5000 ms, and the flags
     * given here are still widened by the bindFlags getter.
     */
    companion object Factory {
        fun <C : BoundConnection> createForResolver(
            resolver: IntentResolver<Service>,
            delegate: ConnectionStrategy<C>,
            bindTimeout: Long = 5000L,
            bindFlags: Int = 0
        ): ServiceConnector<C> =
            ServiceConnector(
                ConnectionSpec.FACTORY.createWithResolver(
                    resolver.getOptions(), (delegate as? Named)?.name, bindTimeout, bindFlags, resolver
                ),
                delegate
            )

        fun <C : BoundConnection> createForIntent(
            context: Context,
            log: Logger2,
            intent: Intent,
            delegate: ConnectionStrategy<C>,
            bindTimeout: Long = 5000L,
            bindFlags: Int = 0
        ): ServiceConnector<C> =
            ServiceConnector(
                ConnectionSpec.FACTORY.createWithIntent(
                    (delegate as? Named)?.name, ConnectorContext(context, log), intent, bindTimeout, bindFlags
                ),
                delegate
            )

        fun <C : BoundConnection> createForIntents(
            options: AppOptions,
            intents: List<Intent>,
            delegate: ConnectionStrategy<C>,
            bindTimeout: Long = 5000L,
            bindFlags: Int = 0
        ): ServiceConnector<C> =
            ServiceConnector(
                ConnectionSpec.FACTORY.createWithList(
                    options, (delegate as? Named)?.name, bindTimeout, bindFlags, intents
                ),
                delegate
            )
    }

    /**
     * This is created lazily in doBind and reused by later binds while it is non-null. Only unbind
     * sets it back to null, so a rebind after a failure always gets a fresh Connection with the
     * strategy passed to doBind.
     */
    private var connection: Connection? = null
    /**
     * These converters make log arguments of type ComponentName and Intent print through the
     * spec's own formatting instead of their default toString.
     */
    private val logger = options.log.withConverters(mapOf(
        ComponentName::class.java to ValueFormatter { _, _, _, _, value, _, _ -> options.packageNameOf(value as ComponentName) },
        Intent::class.java to ValueFormatter { _, _, _, _, value, _, _ -> options.toString(value as Intent) },
    ))

    /**
     * describeReason compares reason texts against this lowercased name, so it must stay lowercase
     * for the prefix check to match.
     */
    val name = options.name.lowercase(Locale.US)
    /**
     * This is recorded just before bindService is called, so unbind knows an unbindService call is
     * due even when bindService returned false. It is reset only on SecurityException or in
     * unbind.
     */
    private val binding = Sampler<Intent>()
    /**
     * This is recorded only when bindService returns true. While it is set, bindIfNeeded does
     * nothing, and the bind timeout compares its value with the intent it was started for.
     */
    private val bound = Sampler<Intent>()
    private val state = ComponentState()

    // always auto-create and important; API 34+ also allows activity starts
    val bindFlags: Int
        get() {
            // The configured flags are kept, and the extra bits are only ORed in, so a caller
            // cannot clear them.
            val bindFlags = options.bindFlags
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) bindFlags or 0x241 else bindFlags or 0x41
        }

    /**
     * Its state is read and changed under this object's monitor by the synchronized members, and
     * ServiceConnector reads it only through them, apart from describe and getFailures. The
     * component is set only by an exclusive onConnected call, and from then on setIntents keeps
     * only intents addressed to that component.
     */
    inner class ComponentState {

        private var component: ComponentName? = null
        private var lockedComponent: ComponentName? = null
        /**
         * This is the queue size at the last setIntents call, and it is not decremented as failed
         * intents are removed. So a value of 0 means the resolver or the component filter produced
         * no intents at all, while an empty queue with a nonzero total means every intent failed.
         */
        private var intentTotal = 0
        private val pendingIntents = LinkedList<Intent>()
        /**
         * The map is keyed by package name and keeps insertion order. A second failure from the
         * same package replaces its value but keeps its original position, so the last entry is
         * the most recent new package, not the most recent failure.
         */
        private val failures = LinkedHashMap<String, Any?>()

        @Synchronized
        fun getComponent() = component

        @Synchronized
        fun getLockedComponent() = lockedComponent

        @Synchronized
        fun getIntentTotal() = intentTotal

        @Synchronized
        fun getQueueSize() = pendingIntents.size

        @Synchronized
        fun peekIntent(): Intent? = pendingIntents.peekFirst()

        override fun toString(): String {
            // The lambda is used only when no component is set and the queue is empty. It gives
            // "none" if the resolver returned nothing, and "depleted" if every intent was used up.
            return describe { if (getIntentTotal() == 0) "none" else "depleted" } ?: ""
        }

        /**
         * Only Throwable reasons are returned. String reasons, such as the default reason of
         * handleReason, are stored in the map but dropped here.
         */
        fun getFailures(): List<Pair<String, Throwable>> = failures.entries.mapNotNull {
            if (it.value is Throwable) it.key to it.value as Throwable else null
        }

        fun resolveIntents(arg: Any?) {
            // This is not synchronized itself, but onConnected calls it while holding the monitor,
            // so the provider then runs under the lock.
            setIntents(options.intentsProvider(arg))
        }

        @Synchronized
        fun setIntents(list: List<Intent>) {
            pendingIntents.clear()
            failures.clear()
            // When a component is set, only intents addressed to it are kept, so re-resolving
            // cannot move the connector to another service. An intent the resolver addressed by
            // package only is addressed to the component of that package.
            val intents = if (getComponent() == null) list else list.filter { it.component == getComponent() || it.component == null && it.`package` == getComponent()?.packageName }
            pendingIntents.addAll(intents)
            // A lock survives re-resolving only while a component is set.
            if (getComponent() == null) lockedComponent = null
            intentTotal = pendingIntents.size
        }

        /**
         * The first value tells whether the head intent was consumed and a rebind should follow.
         * The second asks for an immediate rebind of the same intent, which doBind performs as a
         * checked bind with no timeout.
         */
        @Synchronized
        fun recordFailure(reason: Any): Pair<Boolean, Boolean> {

            // A String reason is never an Exception, so it can never count as a null-binding
            // failure.
            val credentialFailure = findCause(reason as? Exception, ConnectionException::class.java)?.kind == ErrorKind.NULL

            // a null binding is retried once per intent, marked by an extra on the intent
            if (credentialFailure) {

                val intent = peekIntent()

                if (intent != null) {

                    // The key depends on the connector name, so connectors with different names
                    // keep separate retry marks on the same Intent object. The mark is written
                    // into the queued intent itself.
                    val retryKey = "r:${options.name.hashCode()}"

                    // For example, the first NULL failure on the head intent stores the time and
                    // returns (true, true), so the same intent is bound again. A second NULL
                    // failure finds the mark set and falls through to remove the intent.
                    if (intent.getLongExtra(retryKey, 0) == 0L) {
                        intent.putExtra(retryKey, System.currentTimeMillis())
                        return true to true
                    }
                }
            }

            val unlocked = getLockedComponent() == null
            // Once a component is locked, failures no longer remove intents. The method returns
            // (false, false), and handleReason only logs a warning without rebinding.
            val eligible = unlocked && pendingIntents.isNotEmpty()

            if (eligible) {

                val component = pendingIntents.removeFirst().component
                val packageName = component?.packageName

                // An intent addressed by package only has no component, so its failure is not
                // recorded in the map.
                if (packageName != null)
                    failures[packageName] = reason
            }

            return eligible to false
        }

        @Synchronized
        fun onConnected(service: BoundConnection, exclusive: Boolean = true) {

            // Nothing happens unless the typed connection reports itself connected.
            if (service.connected) {

                val component = service.componentName

                if (exclusive) {

                    // Only the first exclusive attach is applied, and later ones are ignored even
                    // for a different component.
                    if (getLockedComponent() != null || getComponent() != null)
                        return

                    lockedComponent = component
                    this.component = component
                    // The head intent is passed to the provider, and because component is already
                    // set, setIntents keeps only intents for this component.
                    resolveIntents(pendingIntents.peekFirst())

                    logger.tryLog(Log.INFO) {
                        event("__cee44efd58eb9a17c691c28936782e1ab32e93555b2accefd65832d2a27f89a78eb62cde65824537e03f4c1e657481b1__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                            service, this@ServiceConnector)
                    }

                } else if (getLockedComponent() == null) {

                    lockedComponent = component
                    resolveIntents(pendingIntents.peekFirst())

                    logger.tryLog(Log.INFO) {
                        event("__cee44efd58eb9a17c691c28936782e1a87f116d4c2adaed697d6e4c3ecd64202__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                            service, this@ServiceConnector)
                    }
                }

            }
        }

        /**
         * A settled component wins and is prefixed with "!" when the resolver produced no intents.
         * Otherwise the head intent is described, and the fallback lambda is used only when the
         * queue is empty.
         */
        fun describe(describe: (() -> String?)?): String? {

            val component = getComponent()

            if (component != null) {
                var name = options.packageNameOf(component)

                if (getIntentTotal() == 0) name = "!$name"

                if (name != null)
                    return name
            }

            val intent = pendingIntents.peekFirst()
            return if (intent != null) options.toString(intent) else describe?.invoke()
        }
    }

    /**
     * It is the ServiceConnection given to bindService and the death recipient of the bound
     * binder. Each system callback ends in reportFailure or reportCause, so they share one path
     * into handleReason.
     */
    inner class Connection(private val delegate: ConnectionStrategy<C>) : ServiceConnection, Named, IBinder.DeathRecipient, Disposable {

        /**
         * This is set once by unbind and never cleared, which keeps this object disposed for good.
         */
        private var unbinding = false

        override val name = this@ServiceConnector.name
        private val connectionHolder = Sampler<C>()
        private val lastDisconnected = Sampler<ComponentName>()
        private val baseline = Sampler<ConnectionException>()

        override val disposed get() = unbinding || connection?.disposed == true

        /**
         * describeReason with cause = true prefixes the message with the current state
         * description, for example a package name, unless the reason already starts with it.
         */
        fun reportFailure(componentName: ComponentName?, reason: String, type: ErrorKind = ErrorKind.DIED, logLevel: Int = Log.VERBOSE) {

            val msg = describeReason(reason, true).first

            reportCause(ConnectionException(msg, componentName, type), logLevel)
        }

        fun reportCause(cause: ConnectionException, logLevel: Int = Log.VERBOSE) {

            val error = cause.component
            val reason = cause.describe(true)

            // Only a cause that baseline accepts here is handed to handleReason, through runKeyed
            // with the "msg" tag. Later causes on the same Connection are only logged, together
            // with the earlier one.
            if (baseline.recordIfEmpty(cause)) {

                this.runKeyed(tag = "msg") {
                    handleReason(delegate, cause)
                }

            } else logger.tryLog(logLevel) {

                val previous = baseline.value

                event("%s__a2c356b798bbbcd041a68c6771deb08c5826a7fb4b160380b9f2e513c4bd3a81__%s__cb6a8c83df42b950f390a483dd952431__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    reason, previous?.detail, baseline, error, this@Connection)
            }
        }

        override fun binderDied() {

            // The component is taken from the typed connection, so it is null if connect never
            // produced one.
            reportFailure(connection?.componentName, "__cad5ea535531a258dbbc239809b293459a17478d86341812f9c76bc2c709240d__")
        }

        override fun onBindingDied(componentName: ComponentName?) {

            reportFailure(componentName, "__ea5da72118393b0d573011693a2963e77491efbadddec4851f79dca0ef292a5e__")
        }

        override fun onNullBinding(componentName: ComponentName?) {

            val previousSessionCount = connectionHolder.count
            // A null binding after this Connection has already held a connection is logged as an
            // error, and the first one only verbosely. Both are reported with kind NULL, which
            // gets one immediate retry in recordFailure.
            val level = if (previousSessionCount > 0) Log.ERROR else Log.VERBOSE
            val reason = if (previousSessionCount > 0)
                            "__7ae9a2230481f5f886fa6f0daaf67669c2e8fbfddb01e18d18878887efce64da__"
                         else
                             "__e7d8a15ee3338efb6e7a235d4fc61d8192d71fd30dfe1ca4e6537439344578bc__"

            reportFailure(componentName, reason, type = ErrorKind.NULL, logLevel = level)
        }

        override fun onServiceConnected(componentName: ComponentName?, service: IBinder) {

            try {
                // The typed connection is recorded before linkToDeath, so binderDied can read its
                // component.
                connectionHolder.recordValue(delegate.connect(this@ServiceConnector, componentName, service))

                val connectedSince = connectionHolder differenceFrom bound
                logger.tryLog(Log.INFO) {
                    event("__7a6a0bdfdd16539f799068e72ea6410e5fa5dc3c9353dcaf999ed0e11a503470__%d__8742bce82e39476c0e19cd9c5b8467ea__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                        connectedSince, if (hasLiveConnection()) "" else "__38d9d5d6cdffbb9487822f0ec00be6d4__", this@Connection)
                }

                // linkToDeath throws if the binder is already dead. That exception lands in the
                // catch below like a failure of connect.
                service.linkToDeath(this, 0)
                logger.tryLog(Log.VERBOSE) {
                    event("__4e16451c6531323527e84debeb7681d6__%s", this@Connection)
                }

            } catch (e: Exception) {
                logger.log(Log.ERROR, e, "__7a6a0bdfdd16539f799068e72ea6410e588efed39902f6f93cb6d529112b0e39e793d2533f7bf069aa491c3934dd05105d809502429ee41c3dbff7d42336b953__")
                // Any exception from the strategy or from linking is reported as a CONNECT
                // failure, and the head intent is dropped.
                reportFailure(componentName, "__f350b5d6a5872a48144116454c67f9d278e4039ae8a8ad382fdb95483144d735__", type = ErrorKind.CONNECT)
            }

        }

        override fun onServiceDisconnected(componentName: ComponentName?) {

            // The component is remembered before the failure is reported.
            lastDisconnected.recordValue(componentName)

            reportFailure(componentName, "__7f003a7424bcb15c33a074434bd763d460682607a2d2fc092e691a27a3b07884__", type = ErrorKind.DISCONNECT)
        }

        fun unbind(): Boolean {

            unbinding = true

            var unlinked = false

            try {
                // A failure to unlink is ignored so that the remaining teardown still runs.
                unlinked = connection?.binder?.unlinkToDeath(this, 0) == true
            } catch (e: Exception) {}

            if (unlinked)
                logger.tryLog(Log.VERBOSE) {
                    event("__8863b75fcdbf1ff81b122b60011d2adc9747a092fa0e4905bf4eab94c6c5dc81__%s", this@Connection)
                }

            connectionHolder.reset(false)
            // ServiceConnector.unbind uses this result only to decide whether its log entry
            // carries the cause.
            return hasLiveConnection()
        }

        val connectedSince: Long? get() =
            if (connected) connectionHolder.epochMillis else null

        val connection: C? get() = connectionHolder.value

        /**
         * Both this Connection and the typed connection must report connected.
         */
        fun hasLiveConnection() = connected && connection?.connected == true

        val connected: Boolean
            get() = connectionHolder > baseline

        override fun toString(): String {
            return formatDefault(this, connectionHolder.value, connected, alert = baseline.isOccurred())
        }
    }

    // wraps the connector's strategy and reports the outcome to a callback
    private class CallbackStrategy<C : BoundConnection>(
        private val callback: (ComponentName?, C?, Exception?) -> Unit,
        private val connector: ServiceConnector<C>,
    ) : ConnectionStrategy<C> {

        override fun connect(connector: ServiceConnector<C>, componentName: ComponentName?, service: IBinder): C {
            // This calls the connector's own strategy, not a wrapped one, and then reports the new
            // connection to the callback. An exception from connect skips the callback and reaches
            // onServiceConnected's catch block.
            val connection = this.connector.delegate.connect(connector, componentName, service)
            callback(componentName, connection, null)
            return connection
        }

        override fun onConnectionFailed(connector: ServiceConnector<C>, reason: String, componentName: ComponentName?, failure: Throwable?) {
            // Every failure reaches the callback as an UNUSABLE ConnectionException. The failure
            // Throwable passed in is not forwarded.
            callback(componentName, null, ConnectionException(reason, componentName, ErrorKind.UNUSABLE))
        }
    }

    private fun handleReason(delegate: ConnectionStrategy<C>, reason: Any = "__ba157cdc698cd5660727e576549d97b9__"): Moment<Intent> {
        // The order matters. unbind resets bound and discards the Connection before doBind, so the
        // next bind starts fresh. When the lock blocks removal, nothing is rebound.
        val (removed, immediate) = state.recordFailure(reason)
        if (removed) {
            unbind(reason)
            doBind(delegate, immediate)
        } else {
            logger.log(Log.WARN, "__50bb7e27f442aa983e3b36f3632cde6bea89d54ece3916664959253028873189__%s__1b98ce22e8b882a24b047a8c7358d911__%s", reason, this)
        }
        return bound.snapshot()
    }

    val intentTotal: Int get() = state.getIntentTotal()
    val queueSize: Int get() = state.getQueueSize()
    /**
     * This reads the locked component, not the settled one.
     */
    val hasComponent: Boolean get() = state.getLockedComponent() != null
    val isConnected: Boolean get() = connection?.connected == true
    val isDisconnected: Boolean get() = !isConnected

    fun withCallback(action: (ComponentName?, C?, Exception?) -> Unit): Pair<Moment<Intent>, Int> {
        return bindWithArg(null, null, action)
    }

    fun bind(arg: Any? = null, action: (ComponentName?, C?, Exception?) -> Unit): Pair<Moment<Intent>, Int> =
        bindWithArg(null, arg, action)

    /**
     * With no reason, a live connection that is not disposed is reported to the action at once,
     * and nothing is bound. With a reason, handleReason drops the head intent and rebinds even if
     * a connection is live. The action is reached only through a Connection created by this call,
     * so if a bind is already accepted, bindIfNeeded returns without installing it.
     */
    fun bindWithArg(reason: Any? = null, arg: Any? = null, action: (ComponentName?, C?, Exception?) -> Unit): Pair<Moment<Intent>, Int> {
        if (reason == null) {
            val connection = currentConnection()
            if (connection != null) {
                action(connection.componentName, connection, null)
                return bound to state.getIntentTotal()
            }
        }
        val delegate = CallbackStrategy(action, this)
        val q = if (reason != null) handleReason(delegate, reason) else bindIfNeeded(arg, delegate)
        return q to state.getIntentTotal()
    }

    /**
     * The intents are resolved again from arg on each call that finds no accepted bind.
     */
    fun bindIfNeeded(arg: Any? = null, delegate: ConnectionStrategy<C> = this.delegate): Moment<Intent> {
        if (bound.isNotOccurred()) {
            state.resolveIntents(arg)
            doBind(delegate)
        }
        return bound.snapshot()
    }

    fun attach(connection: C, exclusive: Boolean = true) =
        state.onConnected(connection, exclusive)

    fun currentConnection(nullIfDisposed: Boolean = true): C? =
        connection.takeUnless { nullIfDisposed && it != null && it.disposed || it == null }?.connection

    /**
     * With cause true the prefix is the state description, with false it is the connector name,
     * and with null there is no prefix. For example, reason "Timed out" with state "pkg.a" gives
     * "pkg.a timed out". The second value is the reason when it is an Exception.
     */
    private fun describeReason(reason: Any, cause: Boolean?): Pair<String, Exception?> {
        val description = if (reason is Throwable) {
            // A Throwable without a message falls back to its class name, which is not
            // decapitalized.
            decapitalize(reason.message) ?: reason.javaClass.name
        } else {
            decapitalize(reason.toString()).orEmpty()
        }
        val current = state.describe(null)
        val source = when (cause) {
            true -> current
            false -> name
            else -> null
        }
        val text = if (source != null && !description.startsWith(name) && (current == null || !description.startsWith(current))) "$source $description" else description
        return text to (reason as? Exception)
    }

    /**
     * checked is true only for the immediate retry after a null binding. That retry logs
     * differently and skips the timeout.
     */
    fun doBind(delegate: ConnectionStrategy<C>, checked: Boolean = false) {

        val intent = state.peekIntent()

        if (intent != null) {

            logger.tryLog(Log.INFO) {
                event(if (checked) "__ae2268de5d00d8a2c0ead2c05c47668da0bca27059b364849e82d4af6272217d__%s__1b98ce22e8b882a24b047a8c7358d911__%s" else "__49da0aa345ce39ea4b9fd87103f84fabfce1e53eeb92efa2d172de1411c0b9a0__%s__1b98ce22e8b882a24b047a8c7358d911__%s", intent, this@ServiceConnector)
            }

            try {

                // This is recorded before bindService, so unbind will call unbindService even if
                // bindService returns false.
                binding.recordValue(intent)
                // The referrer extra is written into the queued intent itself.
                intent.putExtra(Intent.EXTRA_REFERRER_NAME, "android-app://${options.context.packageName}")

                var connection = connection

                if (connection == null) {
                    connection = Connection(delegate)
                }
                this.connection = connection

                if (options.context.bindService(intent, connection, bindFlags)) {

                    bound.recordValue(intent)

                    logger.tryLog(Log.INFO) {
                        event(if (checked) "__c04bfa109f7e9af252601fd0a2f731dca202357abf7e38e239ed7084b9a2cb01__%s__1b98ce22e8b882a24b047a8c7358d911__%s" else "__5d0f4179912f88167bb75631c49bd78a__%s__1b98ce22e8b882a24b047a8c7358d911__%s", this@ServiceConnector, intent)
                    }

                    if (!checked) {

                        // give up on this intent if it is still the bound one and no connection arrived in time
                        runAfter(options.bindTimeout) {
                            // The check bound.matchesValue(intent) keeps a late timer from failing
                            // a newer bind. The head intent is dropped only if that same intent is
                            // still bound and nothing has connected.
                            if (bound.matchesValue(intent) && !isConnected) {
                                handleReason(delegate, ConnectionException(
                                    "__b1c6d22d18b243b8a8bf37671124a0b7daa44d11e9bb828565ec6e4dbecd632f__ - " + options.bindTimeout,
                                    intent.component, ErrorKind.UNUSABLE))
                            }
                        }
                    }
                }
                else logger.log(Log.ERROR, if (checked) "__e80a801d9e06c1fe785f1ca51b7a044e497a61e421e4b4e4ac76fd63733dd274__%s__1b98ce22e8b882a24b047a8c7358d911__%s" else "__147486b013641f17d36458dc87c7976d333e827a5ed317b11af5b57387de21c7__%s__1b98ce22e8b882a24b047a8c7358d911__%s", this, intent)
            }
            catch (e0: SecurityException) {
                binding.reset()
                logger.log(Log.ERROR, e0, if (checked) "__e80a801d9e06c1fe785f1ca51b7a044e497a61e421e4b4e4ac76fd63733dd274__%s__1b98ce22e8b882a24b047a8c7358d911__%s" else "__147486b013641f17d36458dc87c7976d333e827a5ed317b11af5b57387de21c7__%s__1b98ce22e8b882a24b047a8c7358d911__%s", this, intent)
            }

            // A rejected or throwing bind fails with the default String reason. recordFailure then
            // drops the head intent, and doBind runs again for the next one, so the recursion goes
            // at most as deep as the queue is long.
            if (bound.isNotOccurred()) {
                handleReason(delegate)
            }

        } else {

            // An empty queue means the resolver gave nothing or every intent failed. The text
            // tells these cases apart, and it names the component when one is settled.
            val totalCount = state.getIntentTotal()
            val description = state.getComponent()
            val failures = state.getFailures()
            val last = if (failures.isEmpty()) null else failures.last().second

            val text = if (totalCount == 0) {
                if (description == null)
                    "__3fcda28920206b241d33fbb1bef0d312d86d7fe2f3aa8ef4c2fad118dd7b2b46__"
                else
                    "__aa16c2aa3d22b8912c6d25e0a8e92c0715d1adf1a786285d0120ceeb289909f5__: $description"
            } else {
                "__b784ea8ee6576d8499eab2b75f908a8f5e0851538dd2652e9e377211a9b42601__ ($totalCount)"
            }

            logger.log(Log.WARN, "__147486b013641f17d36458dc87c7976da0cbf5fc613be371bf7272423d5cd74e__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s", text, this, failures)

            // Only the case with no intents and a settled component passes that component to
            // onConnectionFailed, and the other cases pass null.
            val reasonTag = if (totalCount == 0 && description != null) {
                describeReason("__24b75c71ffd52ac050f027a25b9ed555389f3177f458299db89a3cbb2243296e54e563220fd8fc7b1b885c0063e00969__", cause = false).first to description
            } else {
                describeReason("__24b75c71ffd52ac050f027a25b9ed555b35e28b27c7866f9c1edb742dd3f206f__", cause = false).first to null
            }

            val (reason, component) = reasonTag
            // The failure callback runs asynchronously, outside any failure handling that led
            // here.
            runAsync {
                delegate.onConnectionFailed(this, reason, component, last)
            }
        }
    }

    fun unbind(reason: Any): Boolean {

        val isBinding = binding.isOccurred()
        val isBound = bound.isOccurred()

        // With neither a bind attempt nor an accepted bind there is nothing to undo, and the
        // result is false.
        if (isBinding || isBound) {

            val (message, cause) = describeReason(reason, cause = null)

            // bound is reset first, so a pending timeout for this bind finds no match and does
            // nothing.
            bound.reset()

            val connection = connection

            // unbindService is called only when a bind was attempted and a Connection exists. The
            // result is true only if that call did not throw.
            val unbindSuccess = if (isBinding) {

                logger.tryLog(Log.INFO) {
                    event("__b353667a636bf49eb40f687fc331172646c9b7c34545148c9ab3102a4dc7cc4e__%s__1b98ce22e8b882a24b047a8c7358d911__%s", this@ServiceConnector, connection)
                }

                binding.reset()

                if (connection != null) {
                    try {
                        options.context.unbindService(connection)
                        true
                    } catch (e: Exception) {
                        logger.log(Log.ERROR, e, "__aca19c665008336dec4715bb7b8158dccd84bebbb4f443095062965cdde49da2__%s__ad92185bf28b08129d0f35a0dcc011bf__%s__1b98ce22e8b882a24b047a8c7358d911__%s", message, connection.connection ?: "?", this)
                        false
                    }
                } else {
                    false
                }

            } else {
                false
            }

            // The Connection is always marked as unbinding, even when unbindService was skipped or
            // failed.
            val stillConnected = connection != null && connection.unbind()

            if (connection != null) {
                logger.tryLog(Log.INFO) {
                    event(if (stillConnected) cause else null, "__be16b5c1884c5cf52d38af512dc0b1d2ec2a6044c01dbac6ecce061a00b45076__%s__ad92185bf28b08129d0f35a0dcc011bf__%s__1b98ce22e8b882a24b047a8c7358d911__%s", message, connection, this@ServiceConnector)
                }
            }

            // Clearing the Connection makes the next doBind create a new one with the strategy it
            // is given.
            this.connection = null

            return unbindSuccess
        }

        return false
    }

    /**
     * Both overloads forward to the Any version.
     */
    fun unbind(reason: Throwable): Boolean {

        return unbind(reason as Any)
    }

    fun unbind(reason: String): Boolean {

        return unbind(reason as Any)
    }

    // lowercases the first character unless the text starts with two capitals
    fun decapitalize(reason: String?): String? {
        if (reason == null) return null
        // For example, "Timeout" becomes "timeout", while "IO failed" and an empty string come
        // back unchanged.
        return if (Regex("^[A-Z][A-Z]").find(reason) == null && reason.isNotEmpty())
            reason[0].toString().lowercase(Locale.ROOT) + reason.substring(1)
        else
            reason
    }

    override fun toString(): String {
        return formatDefault(this, state, describeState())
    }

    /**
     * The flags are passed in this order: locked component, connected, bind accepted, bind
     * attempted.
     */
    fun describeState(): String =
        formatBits("c:", *booleanArrayOf(
            hasComponent,
            isConnected,
            bound.isOccurred(),
            binding.isOccurred()
        ))
}
