/*
 * Implements the client manager over one RenbezaClient and its RequestRegistry; most queries
 * delegate to the registry, ClientComponents, CallbackDispatcher, QuarantineManager or the
 * activity tracker. Caller callbacks are never run inline: jsCallback posts them, with a numeric
 * callback id, to the handler chosen by getCallbackHandler. withOptions validates a new integrator
 * against the current one and records which option groups changed as a bit mask. If anything
 * relevant changed, it closes the current client, and it reconnects the new client when the old
 * one was connected.
 */
package io.renbeza.client.meta.dispatch

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.ClientManager
import io.renbeza.client.ClientOptions
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Processed
import io.renbeza.client.Request
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.domain.component3
import io.renbeza.client.domain.component4
import io.renbeza.client.domain.component5
import io.renbeza.client.domain.component6
import io.renbeza.client.domain.component7
import io.renbeza.client.meta.bundle.ClientComponents
import io.renbeza.client.meta.connection.QuarantineManagerTargets
import io.renbeza.client.meta.format.LogOffloader
import io.renbeza.client.meta.log.MessageLogger
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle2.ComponentManager
import io.renbeza.client.meta.bundle2.ComponentManager.ActivityComponentManager
import io.renbeza.client.meta.util.formatNamed
import io.renbeza.client.transaction.TransactionAction
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import kotlin.collections.toSet
import kotlin.text.isBlank
import kotlin.lazy

internal class RenbezaClientManager(
    private val requests: RequestRegistry<Action<*>>

) : ClientManager, ActionRequests<Action<*>> {


    override val client: RenbezaClient = requests.client
    /**
     * Scoped once at construction; integratorId, merchant, secret, environment, label and
     * currentTarget read this copy, while validateIntegrator compares against
     * client.clientOptions.integrator.
     */
    private val integrator: Integrator = client.clientOptions.integrator.ofDeviceScope()

    override val minSdkVersion: String get() = descriptor.sdkVersion

    /**
     * Built on first access and then kept, so minSdkVersion always reflects the options seen at
     * that first read.
     */
    override val descriptor: AppInfo by lazy {
        val options = client.options
        AppInfo(options.application, options.integrator.merchant, options.integrator.environment.appId)
    }

    @JvmField
    internal val activity = lazy { ComponentManager.createComponent<Activity, ActivityComponentManager>(client.runtime(), Activity::class.java) }

    @JvmField
    internal val eventDispatcher = LogOffloader(client)

    internal val resumeTracker = ActivityTracker(client)

    /**
     * NONE skips synchronization, so concurrent first calls to currentConnection could run attach
     * more than once.
     */
    @JvmField
    internal val connection = lazy(LazyThreadSafetyMode.NONE) { ClientComponents.attach(client) }

    @JvmField
    internal val targetManager = QuarantineManagerTargets(client, RenbezaTarget.ANY)


    /**
     * When not yet connected, the connection is asked to notify, and the result is forwarded even
     * if callback is null (notifyConnected then drops it). When already connected, the current
     * capabilities are posted with callback id 20 and no failure.
     */
    override fun connect(callback: CallerCallback<Capabilities?>?) {

        if (!ClientComponents.isConnected()) {
            currentConnection().notifyConnected { capabilities, failure ->
                notifyConnected(callback, this, capabilities, failure)
            }

        } else if (callback != null) {

            jsCallback(this, 20) {
                callback.invoke(it.renbezaCapabilities(), null)
            }
        }
    }

    private fun notifyConnected(callback: CallerCallback<Capabilities?>?, scope: RenbezaClientManager, capabilities: Capabilities?, failure: Failure?) {
        if (callback != null) scope.jsCallback(scope, 20) { callback.invoke(capabilities, failure) }
    }

    fun currentTarget(): RenbezaTarget {
        return capabilities?.target ?: integrator.target
    }

    override val authenticated: Boolean? get() {
        return renbezaCapabilities()?.readiness?.authenticated
    }

    override val capabilities: Capabilities? get() {
        return ClientComponents.getCapabilities()
    }


    override val configured: Boolean? get() {
        return renbezaCapabilities()?.readiness?.configured
    }

    override val disposed: Boolean get() {
        // Identity check: the manager counts as disposed as soon as the registry's current client
        // is any other instance, for example after withOptions has created a new one.
        return client !== ClientRegistry.currentClient
    }

    override val log: Logger get() {
        return client.log
    }

    override val mustRemainInBackground: Boolean get() {
        // The registry's monitor is held while scanning, so the requested list is read under that
        // lock.
        return synchronized(requests.monitor) { requests.requested().any { it.mustRemainInBackground } }
    }

    override fun iterator(): Iterator<Processed> {
        return requests.processed().iterator()
    }

    override fun sinceLastUpdate(unit: TimeUnit): Long? {
        // Null without a server timestamp. Otherwise the elapsed device time is converted with
        // TimeUnit truncation, e.g. 1999 ms in SECONDS gives 1.
        return client.serverTimestamp?.let { unit.convert(System.currentTimeMillis() - it.deviceTime, TimeUnit.MILLISECONDS) }
    }

    fun getCallbackHandler(): Handler {
        // A configured handler is used as-is only when it is already a MonitoredHandler; otherwise
        // HandlerFactory2 builds one around it, or around null, with the thread naming option.
        return client.options.handler?.takeIf { it is MonitoredHandler } ?: HandlerFactory2.handlerOf("client", client.options.handler, client.options.threadNaming, false)
    }

    override fun timeSkew(unit: TimeUnit): Long? {
        return client.serverTimestamp?.skew(unit)
    }

    override fun toString(): String {
        return formatNamed(this, "ClientManager", alert = QuarantineManager.expiry() != null)
    }

    internal fun logger(): MessageLogger {
        return client.log
    }

    /**
     * The integrator is checked with validation 0, giving severity 70. Any failure is thrown
     * before the current client is touched.
     */
    override fun withOptions(options: ClientOptions): Client {

        val newIntegrator = options.integrator
        val component1 = newIntegrator.component1()
        val exception = validateIntegrator(
            component1,
            newIntegrator.component2(),
            newIntegrator.component3(),
            newIntegrator.component4(),
            newIntegrator.component5(),
            newIntegrator.component6(),
            newIntegrator.component7(),
            0
        )

        if (exception != null) {
            throw exception.asFailureException()
        }

        val oldOptions = client.clientOptions
        var mask: Int = 0

        // Bits: handler or thread naming 1, requestHandler 2, failureHandler 4, clientHandler 8,
        // logOptions 16, integrator id 32; e.g. a new failure handler and thread naming gives mask
        // 5.
        val check = { a: Any?, b: Any?, bit: Int ->
            if (a != b) {
                mask = mask or bit
            }
        }

        check(oldOptions.handler, options.handler, 1)
        check(oldOptions.logOptions, options.logOptions, 16)
        check(oldOptions.requestHandler, options.requestHandler, 2)
        check(oldOptions.failureHandler, options.failureHandler, 4)
        check(oldOptions.clientHandler, options.clientHandler, 8)

        if (component1 != oldOptions.integrator.id) {
            mask = mask or 32
        }
        if (oldOptions.threadNaming != options.threadNaming) {
            mask = mask or 1
        }

        // close it if close-relevant fields have changed
        val needsReset = mask != 0
                || oldOptions.resumed != options.resumed
                || oldOptions.resumedDeadline != options.resumedDeadline
                || oldOptions.activityToResume != options.activityToResume
                || oldOptions.compatibility != options.compatibility
                || oldOptions.stickiness != options.stickiness
                || oldOptions.switchBackTimeout != options.switchBackTimeout
                || oldOptions.statsOptions != options.statsOptions

        val component1IsActive: Boolean

        if (needsReset) {
            // Read before closeRequests, which detaches ClientComponents, so the reconnect
            // decision reflects the old client.
            component1IsActive = ClientComponents.isConnected()
            closeRequests(mask)

        } else {
            component1IsActive = false
        }

        // A new client is created even when nothing changed and no reset happened.
        val newClient = ClientRegistry.clientWithOptions { options }

        if (component1IsActive) {
            newClient.clientManager.connect(null)
        }

        return newClient
    }

    internal fun actionClassFor(messageId: MessageId?): Class<out Action<*>>? {

        // A null messageId yields a null module and falls to else, so the !! below is only reached
        // when a module matched.
        return when (messageId?.module) {
            10 -> cast<Action<*>>(client.transactionManager as Manager<Action<*>>)
            20 -> cast<Action<*>>(client.configManager as Manager<Action<*>>)
            else -> null

        }?.classForMessage(messageId!!)
    }

    internal fun reportDisconnect(caller: String, reason: String?) {
        if (ClientComponents.isConnected()) {
            // Nothing is reported when not connected.
            ClientComponents.reportDisconnect(caller, reason)
        }
    }

    internal fun closeRequests(closeables: Int): List<Request> {

        // Teardown order: tracker, log offloader and components first; then ClientRegistry closes
        // the client with the given mask, and only then is the registry disposed. The requests
        // returned by ClientRegistry are passed back.
        resumeTracker.dispose()
        eventDispatcher.dispose()
        ClientComponents.detach()

        val disposedRequests = ClientRegistry.closeClient(client, closeables)

        requests.dispose()

        return disposedRequests
    }

    internal fun timeSinceConnect(unit: TimeUnit = TimeUnit.MILLISECONDS): Long? {
        return client.connectedAt?.let {
            unit.convert(System.currentTimeMillis() - it.toLong(), TimeUnit.MILLISECONDS)
        }
    }

    internal fun validateIntegrator(
            id: String,
            merchant: String,
            secret: IntArray,
            environment: IntegratorEnvironment,
            targets: RenbezaTarget? = null,
            targetApps: Collection<RenbezaTargetApp>? = null,
            label: String? = null,
            validation: Int
    ): FailureImpl? {

        var message: Int? = null

        // Only the first matching rule sets the detailed code. A disposed manager gives 10, which
        // maps to code 110; every other code maps to 120.
        if (disposed) {
            message = 10

        } else {

            val integrator = client.clientOptions.integrator
            val targetA = integrator.target
            // Null targets, target apps or label fall back to the current integrator's values, so
            // omitted fields count as unchanged.
            val targetB = targets ?: targetA

            val targetAppsA = targetApps
            // Compared as sets, so order and duplicates in the target apps do not matter.
            val targetAppsB: Set<RenbezaTargetApp>? = (targetAppsA ?: integrator.targetApps)?.toSet()
            val labelB: String? = label ?: integrator.label

            // Null when exactly one of the two targets is ANY, which skips the id and secret
            // checks. True when both are ANY or both are the same target, in which case id and
            // secret must match. False when they are different concrete targets, in which case id
            // and secret must both differ.
            val targetACommitted = when (targetA) {
                RenbezaTarget.ANY -> if (targetB !== RenbezaTarget.ANY) null else true
                else -> if (targetB === RenbezaTarget.ANY) null else targetA === targetB
            }

            when {
                id.isBlank() -> message = 11
                merchant.isBlank() -> message = 12
                secret.isEmpty() -> message = 13
                merchant != integrator.merchant -> message = 22
                // The new environment is resolved against the current application before being
                // compared with the current environment.
                environment.resolveAppId(client.clientOptions.application) != integrator.environment -> message = 23
                targetAppsB != integrator.targetApps?.toSet() -> message = 30
                labelB != integrator.label -> message = 31
                targetACommitted == true -> when {
                    id != integrator.id -> message = 20
                    !secret.contentEquals(integrator.secret) -> message = 21
                }
                targetACommitted == false -> when {
                    id == integrator.id -> message = 24
                    secret.contentEquals(integrator.secret) -> message = 25
                }
            }
        }

        return message?.let{
            val (n, explanation) = if (it == 10) {
                Pair(110, "client disposed")

            } else {
                Pair(120, "invalid integrator")
            }

            // Severity adds the caller's validation value to 70, e.g. validation 0 gives 70.
            FailureImpl(code = n, detailedCode = it, severity = (70 + validation), message = explanation)
        }
    }

    fun actionFor(action: Class<out Action<*>>): ActionMeta<Action<*>>? {
        // Classes assignable to TransactionAction are looked up in the transaction manager; every
        // other action class goes to the config manager.
        return cast<Action<*>>((if (TransactionAction::class.java.isAssignableFrom(action)) client.transactionManager
                else client.configManager) as Manager<Action<*>>).lookup(action, false)
    }

    override fun filterRequests(predicate: (ActionRequest<out Action<*>>, Int, Int) -> Int): ActionRequests.FilterResult<ActionRequest<out Action<*>>> {
        val registry = requests
        // Pages over the full request list with the caller's predicate.
        return registry.selectPage(registry.getAllRequests(), predicate)
    }

    override fun filterActions(predicate: (ClientRequest, Int, Int) -> Int): ActionRequests.FilterResult<ClientRequest> {
        return requests.filterActions(predicate)
    }

    override fun findRequest(requestId: String): ActionRequest<out Action<*>>? {
        return requests.findRequest(requestId)
    }

    override fun getAllRequests(): List<ActionRequest<out Action<*>>> {
        return requests.getAllRequests()
    }

    // Posts the dispatch to the callback handler, only while the scope is still present.
    fun <S : Any> jsCallback(scope: S?, callbackId: Int, dispatch: (S) -> Unit): Boolean {
        // The result reports only whether a task was scheduled; dispatch runs later on the handler
        // from getCallbackHandler under callbackId.
        return if (scope != null) {
            with(CallbackDispatcher) {
                getCallbackHandler().schedule(callbackId) { dispatch(scope) }
            }
            true
        } else {
            false
        }
    }

    fun integratorId(): String {
        return integrator.id
    }

    fun merchant(): String {
        return integrator.merchant
    }

    override fun disconnect(reason: String) {
        // Reported with Entity.POS as the caller and only while connected.
        reportDisconnect(Entity.POS.toString(), reason)
    }

    override fun dispose(): List<Request> {
        // 63 sets all six option bits (1+2+4+8+16+32).
        return closeRequests(63)
    }

    override val connected: Boolean get() {
        return ClientComponents.isConnected()
    }

    override val dispatchingCallback: Int? get() {
        return CallbackDispatcher.currentCallbackId
    }

    override val processing: Boolean get() {
        return requests.processing
    }

    override val quarantinedUntil: Long? get() {
        return QuarantineManager.expiry()
    }

    override val resumed: Boolean get() {
        // A null answer from the tracker counts as not resumed.
        return resumeTracker.isResumed() == true
    }

    override val resumedActivity: Activity? get() {
        return resumeTracker.currentActivity()
    }

    fun secret(): IntArray {
        val secret = integrator.secret
        // Returns a copy, so a caller changing the array leaves the scoped integrator's secret
        // intact.
        return secret.copyOf(secret.size)
    }

    fun environment(): IntegratorEnvironment {
        return integrator.environment
    }

    fun label(): String? {
        return integrator.label
    }

    fun activityManager(): ActivityComponentManager {
        return activity.value
    }

    fun renbezaCapabilities(): RenbezaCapabilities? {
        return ClientComponents.getCapabilities()
    }

    fun renbezaClient(): RenbezaClient {
        return client
    }

    override fun processed(requestId: String): Processed? {
        return requests.processed(requestId)
    }

    override fun processed(): List<Processed> {
        return requests.processed()
    }

    /** Runs the block on the handler, or on the main looper without one, after the delay (ms). */
    fun post(handler: Handler?, delay: Long, block: () -> Unit) {
        (handler ?: Handler(Looper.getMainLooper())).postDelayed(block, delay)
    }

    fun currentConnection(): ClientComponents {
        // The first call runs ClientComponents.attach; later calls reuse that result.
        return connection.value
    }

    override fun requested(requestId: String): Request? {
        return requests.requested(requestId)
    }

    override fun requested(): List<Request> {
        return requests.requested()
    }

    override fun targets(callback: CallerCallback<Set<RenbezaTargetApp>?>) {
        // Posted with callback id 5, so the target lookup itself starts on the callback handler.
        jsCallback(this, 5) { it.targetManager.targets(callback) }
    }

    internal fun activityTracker(): ActivityTracker {
        return resumeTracker
    }
}
