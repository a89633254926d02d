package io.renbeza.client.meta.bundle

import io.renbeza.client.ClientHandler
import io.renbeza.client.hasFailureCode
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import io.renbeza.client.Action
import io.renbeza.client.BuildConfig
import io.renbeza.client.Failure
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.clientHandler
import io.renbeza.client.renbezaIoAppOf
import io.renbeza.client.meta.bundle2.IntentResolver
import io.renbeza.client.meta.bundle2.RemotePackage
import io.renbeza.client.meta.bundle2.ResolverOptions
import io.renbeza.client.meta.channel.Channel
import io.renbeza.client.meta.channel.Message
import io.renbeza.client.meta.connection.ConnectionStrategy
import io.renbeza.client.meta.connection.ServiceConnector
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.remote.RemoteIntents
import io.renbeza.client.meta.remote.RemoteMessages
import io.renbeza.client.meta.remote.asComponentName
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.formatNamed
import java.util.WeakHashMap
import io.renbeza.client.ClientStickiness
import io.renbeza.client.FailureException
import io.renbeza.client.Tier
import io.renbeza.client.meta.activity.BundleResponse
import io.renbeza.client.meta.activity.RequestKeys
import io.renbeza.client.meta.activity.RequestMessages
import io.renbeza.client.meta.bundle3.ClientSession
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.dispatch.ActionArguments
import io.renbeza.client.meta.dispatch.RequestDispatcher
import io.renbeza.client.meta.bundle3.ProtocolMismatch
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.withOrigin
import io.renbeza.client.meta.remote.keys.Extra
import io.renbeza.client.meta.bundle3.putValue
import android.os.PersistableBundle
import io.renbeza.client.meta.dispatch.MainHandler
import io.renbeza.client.meta.dispatch.RenbezaCapabilities
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.dispatch.hasAnyDetailedCode
import io.renbeza.client.meta.logging.LogEvent

/**
 * The connector of a client: binds the service of the target Renbeza app (through a
 * [ServiceConnector] resolving [RemoteMessages.ACTION_CONNECT]), makes a [ClientConnection] over
 * its binder, shakes hands with it ([RemoteMessages.connect], [ConnectResultHandler]), and holds
 * the connection its requests go through until it is disconnected or disposed.
 */
internal class ClientComponents(val manager: RenbezaClient) : ConnectionStrategy<ClientConnection>, Named {

    /** The options of the channels of this connector's connections. */
    class Options(val application: Application, val log: Logger2, val trace: Boolean)

    val options = Options(manager.options.application, manager.log, false)

    val log: Logger2
        get() = options.log

    override val name: String = "renbeza"

    /** The version of this client, told to the remote app. */
    val renbezaVersion: String = "${BuildConfig.SDK_VERSION_MAJOR}.${BuildConfig.SDK_VERSION_MINOR}.${BuildConfig.SDK_VERSION_PATCH}"

    val messageFactory = MessageBuilder.Factory<Action<*>>(manager)

    /** The Renbeza apps this client may connect to; none means any app that answers the intent. */
    private val targetApps: List<RenbezaTargetApp> = manager.options.integrator.let { integrator ->
        integrator.targetApps?.toList() ?: listOfNotNull(renbezaIoAppOf(integrator.target))
    }

    /** Resolves the services of the target apps (all apps answering the intent without any). */
    private val resolver = IntentResolver<Service>(
        ResolverOptions.ResolverOptionsFactory.create(manager.runtime(), true, false, *targetApps.map { RemotePackage(it.packageName) }.toTypedArray()),
        Service::class.java,
        RemoteIntents)

    val serviceConnector: ServiceConnector<ClientConnection> = ServiceConnector.createForResolver(resolver, this)

    /** The connection whose handshake succeeded, until it is disconnected or disposed. */
    @Volatile
    private var current: ClientConnection? = null

    /** Set while a handshake waits for its reply: the protocol of the reply is not enforced then. */
    @Volatile
    private var handshaking = false

    private val waiting = ArrayList<(ClientConnection?, Exception?) -> Unit>()

    val connected: Boolean
        get() = serviceConnector.isConnected && !handshaking

    val capabilities: RenbezaCapabilities?
        get() = current?.capabilities

    fun owner(): RenbezaClient = manager

    /** The connection whose handshake succeeded, if any. */
    fun currentConnection(): ClientConnection? = current

    /**
     * The component requests are made for: the connected app's, else the first target app's, else
     * that of the first app the connector would bind.
     */
    fun remoteName(): ComponentName? = current?.componentName() ?: targetApps.firstOrNull()?.asComponentName()
        ?: resolver.resolveAll(null).firstNotNullOfOrNull { it.`package` }?.let { RenbezaTargetApp(it).asComponentName() }

    /**
     * Calls back with the connection once connected: at once when a connection is attached,
     * otherwise after binding and the handshake. Calls made meanwhile wait for the same outcome.
     */
    fun connect(callback: (ClientConnection?, Exception?) -> Unit) {
        val attached = current
        if (attached != null && attached.active) {
            callback(attached, null)
            return
        }
        if (attached != null) {
            // A stopped connection is dropped with its binding, so the service is bound anew.
            current = null
            serviceConnector.unbind("inactive")
        }
        val first = synchronized(waiting) {
            waiting.add(callback)
            waiting.size == 1
        }
        if (!first) return
        serviceConnector.bind { _, connection, exception ->
            if (connection != null && exception == null) {
                connect(connection, false, true) { attached, failure -> connected(attached, failure) }
            }
            else {
                deliver(exception, true) { attached, failure -> connected(attached, failure) }
            }
        }
    }

    private fun connected(connection: ClientConnection?, exception: Exception?) {
        if (connection != null) current = connection
        val callbacks = synchronized(waiting) {
            ArrayList(waiting).also { waiting.clear() }
        }
        callbacks.forEach { it(connection, exception) }
    }

    /** Sends the handshake on [connection]; [ConnectResultHandler] takes its reply. */
    fun connect(connection: ClientConnection, allowReconnect: Boolean, withStickiness: Boolean, callback: (ClientConnection?, Exception?) -> Unit) {
        handshaking = true
        connection.send(connection.newMessage(RemoteMessages.connect), CONNECT_TIMEOUT) { session, reply, exception ->
            handshaking = false
            ConnectResultHandler(allowReconnect, this, withStickiness, callback, connection).invoke(session, reply, exception)
        }
    }

    /** Connects and reports the capabilities, or the failure. */
    fun notifyConnected(callback: (RenbezaCapabilities?, Failure?) -> Unit) {
        connect { connection, exception ->
            callback(connection?.capabilities, exception?.let { FailureImpl.fromReason(it) })
        }
    }

    /** Delivers a failed connection attempt: [failure] as a FailureException, and no connection. */
    fun deliver(failure: Any?, withStickiness: Boolean, callback: (ClientConnection?, Exception?) -> Unit) {
        val exception = when (failure) {
            is FailureException -> failure
            is FailureImpl -> failure.asFailureException()
            is Exception -> failure(failure)
            else -> failure(480, "no connection", 98, Tier.LOCAL)
        }
        reportFailure(exception, withStickiness)
        announce(null, exception)
        callback(null, exception)
    }

    fun reportFailure(exception: FailureException, connecting: Boolean) {
        log.log(if (connecting) 6 else 5, exception, "Cannot connect: %s", this)
    }

    /** Tells the client handler of the new capabilities, or of the [reason] the connection failed. */
    fun announce(capabilities: RenbezaCapabilities?, reason: Any? = null) {
        val handler = manager.options.clientHandler() ?: return
        val action = OnConnectAction(manager, capabilities, reason)
        Handler(manager.options.handler?.looper ?: Looper.getMainLooper()).post { action(handler) }
    }

    /** Disconnects the attached connection, telling the remote app, and unbinds its service. */
    fun disconnect(reason: String?) {
        disconnect(490, 75, reason ?: "disconnected")
    }

    fun disconnect(code: Int, detailedCode: Int, reason: String) {
        val connection = current ?: return
        current = null
        connection.sendWithoutReply { it.newMessage(RemoteMessages.disconnect) }
        connection.disconnect(code, detailedCode, reason, true)
        serviceConnector.unbind(reason)
    }

    /** A connection was disposed: a disposed attached connection is dropped. */
    fun onDisposed(capabilities: RenbezaCapabilities, reason: Any) {
        val connection = current
        if (connection != null && connection.disposed) {
            current = null
            serviceConnector.unbind(reason)
        }
        log.log(5, "Disposed connection: %s -> %s: %s", capabilities, reason, this)
    }

    fun failure(code: Int, reason: String, detailedCode: Int = 0, origin: Tier = Tier.REMOTE, busy: Boolean = false): FailureException {
        return FailureImpl(code = if (busy) 430 else code, detailedCode = detailedCode, origin = origin, message = reason).asFailureException()
    }

    /**
     * The failure of a connection, from [exception]; a disconnect (490) ends the attached
     * connection, which then stops and its service is unbound.
     */
    fun failure(exception: Exception?, origin: Tier? = null): FailureException {
        val failure = if (exception is FailureException) {
            if (origin != null) withOrigin(exception, origin) else exception
        }
        else {
            FailureImpl.fromReason(exception ?: "no failure").asFailureException()
        }
        val connection = current
        if (connection != null && hasFailureCode(failure, 490)) {
            current = null
            connection.fail(failure)
            serviceConnector.unbind(failure)
        }
        return failure
    }

    /**
     * Hands a message the remote app sends for an open request (the request record of its payload
     * names the request) to the request's manager, decoded by the manager's marshaller; a value the
     * manager gives back goes to the remote app as the reply to that message.
     */
    fun onRequestMessage(message: Message) {
        val connection = current ?: return
        val received = message.requestId ?: return
        val request = manager.requests.requested(received.name) ?: return
        @Suppress("UNCHECKED_CAST")
        val dispatcher = request.manager as RequestDispatcher<Action<*>>
        val sender = dispatcher.registry
        // The record names the message it came with, as the managers tell the messages apart by it.
        val record = if (received.messageId == message.id) received else MessageRecord(received.entity, message.id, received.uuid,
            received.identifier, received.requestCode, received.retry, received.chunk, received.created, received.compatibility)
        val (state, failure) = sender.unpackResponseFor(connection, message)
        val data = sender.marshaller.toPayload(message.id, record, request.action, state, failure, (message as? BundleResponse)?.posData, message.protocol)
        dispatcher.onMessage(request, record, data) { _, _, value, _, posData, replyFailure, _ ->
            @Suppress("UNCHECKED_CAST")
            val reply = sender.messageFactory.fromMessage(message).withInfo(request.info as ActionArguments<Action<*>>, value)
                .withPosData(posData).withFailure(replyFailure as? FailureImpl)
            if (connection.sendWithoutReply(reply)) 1 else null
        }
    }

    /** The protocol of the connected app, if connected. */
    fun peerInfo(): ProtocolVersion? = current?.protocol

    /** Whether the connected app acknowledges offloaded log lines. */
    fun supportsAck(): Boolean = ProtocolVersions.supports(peerInfo(), ProtocolVersions.offloadAckVersion(), false)

    /**
     * Offloads log lines to the connected app; [callback] gets its acknowledgement (true stored,
     * false not, null when it gives none) or the failure.
     */
    fun offload(lines: List<String>, callback: (Boolean?, Throwable?) -> Unit) {
        val connection = current
        if (connection == null) {
            callback(null, failure(480, "no connection", 96, Tier.LOCAL))
            return
        }
        connection.request(connection.newMessage(RemoteMessages.logs).withData(lines.toTypedArray()), RequestKeys.KeyNames.RESULT, true) { ack, failure ->
            callback(ack as? Boolean, failure)
        }
    }

    /** Tells the connected app the status of the log offload. */
    fun sendStatus(text: String) {
        current?.sendWithoutReply { it.newMessage(RemoteMessages.logStatus).withData(text) }
    }

    override fun connect(connector: ServiceConnector<ClientConnection>, componentName: ComponentName?, service: IBinder): ClientConnection {
        val packageName = componentName?.packageName
        val targetApp = targetApps.firstOrNull { it.packageName == packageName } ?: RenbezaTargetApp(packageName ?: "io.renbeza")
        return ClientConnection(this, messageFactory, targetApp, service)
    }

    override fun onConnectionFailed(connector: ServiceConnector<ClientConnection>, reason: String, componentName: ComponentName?, failure: Throwable?) {
        log.log(5, failure, "Connection failed: %s (%s): %s", reason, componentName, this)
    }

    override fun toString() = formatNamed(this, "ClientComponents", name, current, serviceConnector)


    class ConnectResultHandler(
        private val allowReconnect: Boolean,
        private val components: ClientComponents,
        private val withStickiness: Boolean,
        private val callback: (ClientConnection?, Exception?) -> Unit,
        private val connection: ClientConnection
    ) : (ClientSession, Envelope?, Exception?) -> Unit {

        override fun invoke(session: ClientSession, envelope: Envelope?, err: Exception?) {
            var failureOrErr: Any? = err
            var scheduled = false
            if (envelope != null && err == null) {
                val value = BundleResponse[envelope]
                val protocol = envelope.protocol
                // A protocol differing from the connection's own is accepted only if it is in the
                // negotiator's compatibility set. Otherwise a ProtocolMismatch is delivered and
                // the handler stops.
                if (protocol != connection.protocol && !connection.endpoint.supports(protocol)) {
                    session.log.log(6, "Negotiated protocol is not supported, cannot connect: %s != %s: %s", protocol, connection.endpoint.protocols, connection)
                    components.deliver(ProtocolMismatch(envelope), withStickiness, callback)
                    return
                }
                // Protocols before 10 must reply with a value that is neither false nor blank
                if (protocol < protocol10 && (value == false || value?.toString().isNullOrBlank())) {
                    components.deliver(FailureImpl(code = 410, detailedCode = 65, origin = Tier.REMOTE, message = "connection denied"), withStickiness, callback)
                    return
                }
                // From protocol 10 on, false or a non-zero number denies the connection
                if (protocol < protocol10 || value != false && (value !is Number || value == 0)) {
                    // Taken for every protocol before 10 that got past the check above, and from
                    // 10 on when the value is neither false nor a non-zero number. A verification
                    // failure is reported first, then disconnect(null) runs, and the callback gets
                    // a null connection.
                    components.disconnect(value.toString())
                    val failure = connection.verifyProduction(protocol, envelope, if (withStickiness) components.owner().clientOptions.stickiness else ClientStickiness.NONE, withStickiness)
                    if (failure != null) {
                        val exception = failure.asFailureException()
                        components.reportFailure(exception, false)
                        components.disconnect(null)
                        callback.invoke(null, exception)
                        return
                    }
                    // The connection is attached and its capabilities announced before the
                    // callback, so the callback sees an attached connection.
                    components.serviceConnector.attach(connection)
                    components.announce(connection.capabilities)
                    callback.invoke(connection, null)
                    return
                }
                // Only reached from protocol 10 on with a denying value. The value is kept in the
                // message, and delivery happens at the end.
                failureOrErr = FailureImpl(code = 410, detailedCode = 65, origin = Tier.REMOTE, message = "connection denied ($value)")
            } else {
                // Only failure codes 61 and 62 trigger a retry, posted 250 ms later on the main
                // handler. scheduled stays false if posting returns null, and the original error
                // is then delivered.
                if (!allowReconnect && hasAnyDetailedCode(err, 61, 62)) {
                    if (MainHandler.postDelayed(250L, session.log, "c") {
                            val log = session.logger
                            if (log != null && log.isLoggable(4)) {
                                val event = log.event("Reconnecting: %s", connection)
                                if (event is LogEvent) {
                                    log.log(log.tag, 4, event)
                                } else if (event != null) {
                                    log.log(log.tag, 4, event)
                                }
                            }
                            components.connect(connection, true, withStickiness, callback)
                        } != null) {
                        scheduled = true
                    }
                    val log = session.log
                    if (log != null && scheduled && log.isLoggable(5)) {
                        val event = log.event("Attempting reconnect on remote request: %s -> %s", connection, err)
                        if (event is LogEvent) {
                            log.log(log.tag, 5, event)
                        } else if (event != null) {
                            log.log(log.tag, 5, event)
                        }
                    }
                }
                if (scheduled) {
                    return
                }
                // err can only be null here when no envelope arrived.
                if (err == null) {
                    failureOrErr = FailureImpl(code = 410, detailedCode = 66, origin = Tier.REMOTE, message = "no reply")
                }
            }
            components.deliver(failureOrErr, withStickiness, callback)
        }

    }

    class OutcomeHandler(
        private val callback: (Boolean?, Exception?) -> Unit, private val names: List<String>
    ) : (ClientConnection?, Exception?) -> Unit {

        /**
         * Errors give false. Protocol 3 or later asks the remote to check the names, and only a
         * result of true counts. A null connection gives a 480 failure. Older connected protocols
         * give (null, null), meaning no answer is possible.
         */
        override fun invoke(clientConnection: ClientConnection?, err: Exception?) {
            if (err != null) {
                callback.invoke(false, err)
            } else if (clientConnection.isProtocolGreaterThanOrEqualTo(protocol3)) {
                if (clientConnection != null) {
                    clientConnection.request(clientConnection.newMessage(RequestMessages.checkNames()).withData(names.toTypedArray()), RequestKeys.KeyNames.RESULT) { result: Any?, failure: FailureException? ->
                        callback.invoke(result == true, failure)
                    }
                }
            } else if (clientConnection == null) {
                callback.invoke(false, FailureImpl(code = 480, detailedCode = 97, origin = Tier.LOCAL, message = "no connection").asFailureException())
            } else {
                callback.invoke(null, null)
            }
        }

    }

    class OnConnectAction(private val client: RenbezaClient, private val capabilities: RenbezaCapabilities?, private val reason: Any?) : (ClientHandler) -> Unit {

        override fun invoke(handler: ClientHandler) {
            // A null reason means no failure is passed to onConnect.
            handler.onConnect(client, capabilities, if (reason != null) FailureImpl.fromReason(reason) else null)
        }

    }

    companion object {

        private const val CONNECT_TIMEOUT = 30_000L

        private val attached = WeakHashMap<RenbezaClient, ClientComponents>()

        @Volatile
        private var last: ClientComponents? = null

        /** The connector of [client], made on first use; it becomes the current one. */
        fun attach(client: RenbezaClient): ClientComponents = synchronized(attached) {
            attached.getOrPut(client) { ClientComponents(client) }.also { last = it }
        }

        /** Drops the current connector, disconnecting it. */
        fun detach() {
            val components = synchronized(attached) {
                last?.also {
                    attached.remove(it.manager)
                    last = null
                }
            }
            components?.disconnect("detached")
        }

        fun isConnected(): Boolean = last?.connected == true

        fun getCapabilities(): RenbezaCapabilities? = last?.capabilities

        fun reportDisconnect(caller: String, reason: String?) {
            last?.disconnect("$caller: ${reason ?: "disconnect"}")
        }

        /**
         * The handler of a message the remote app sends on its own: a heartbeat is answered with the
         * connector's session, a capabilities message is acknowledged, a message carrying a request
         * record goes to the open request ([onRequestMessage]); null for any other message.
         */
        fun handlerFor(message: Message?): ((Channel, Message?, FailureException?) -> Unit)? {
            val id = message?.id ?: return null
            if (id != RemoteMessages.heartbeat && id != RemoteMessages.capabilities) {
                // A message of an open request goes to its manager.
                if (message.requestId == null || message.isResponse()) return null
                return { _, received, _ -> if (received != null) last?.onRequestMessage(received) }
            }
            return { channel, received, _ ->
                val remote = received?.replyTo
                if (received != null && remote != null) {
                    val header = PersistableBundle()
                    header.putValue(Extra.session, channel.name)
                    channel.sendWithoutReply(channel.endpoint.newReply(received, mapOf(BundleResponse.bundleKey to header)), remote)
                }
            }
        }
    }
}
