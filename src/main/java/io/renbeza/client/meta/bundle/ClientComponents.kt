package io.renbeza.client.meta.bundle

import io.renbeza.client.ClientHandler
import io.renbeza.client.ClientStickiness
import io.renbeza.client.FailureException
import io.renbeza.client.Tier
import io.renbeza.client.meta.activity.BundleResponse
import io.renbeza.client.meta.activity.RequestKeys
import io.renbeza.client.meta.activity.RequestMessages
import io.renbeza.client.meta.bundle3.ClientSession
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.bundle3.ProtocolMismatch
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.MainHandler
import io.renbeza.client.meta.dispatch.RenbezaCapabilities
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.dispatch.isFailureCode
import io.renbeza.client.meta.logging.LogEvent

class ClientComponents {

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
                if (protocol != connection.protocol && !connection.negotiator.compatibility.contains(protocol)) {
                    session.log.log(6, "Negotiated protocol is not supported, cannot connect: %s != %s: %s", protocol, connection.negotiator.compatibility, connection)
                    components.deliver(ProtocolMismatch(envelope), withStickiness, callback)
                    return
                }
                // Protocols before 10 must reply with a value that is neither false nor blank
                if (protocol < protocol10 && (value == false || value?.toString().isNullOrBlank())) {
                    components.deliver(FailureImpl(code = 410, reason = 65, tier = Tier.REMOTE, message = "connection denied"), withStickiness, callback)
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
                failureOrErr = FailureImpl(code = 410, reason = 65, tier = Tier.REMOTE, message = "connection denied ($value)")
            } else {
                // Only failure codes 61 and 62 trigger a retry, posted 250 ms later on the main
                // handler. scheduled stays false if posting returns null, and the original error
                // is then delivered.
                if (!allowReconnect && isFailureCode(err, 61, 62)) {
                    if (MainHandler.postDelayed(250L, session.log, "c") {
                            val log = session.logger
                            if (log != null && log.isLoggable(4)) {
                                val event = log.event("Reconnecting: %s", connection)
                                if (event is LogEvent) {
                                    log.emit(log.tag(), 4, event)
                                } else if (event != null) {
                                    log.print(log.tag(), 4, event)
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
                            log.emit(log.tag(), 5, event)
                        } else if (event != null) {
                            log.print(log.tag(), 5, event)
                        }
                    }
                }
                if (scheduled) {
                    return
                }
                // err can only be null here when no envelope arrived.
                if (err == null) {
                    failureOrErr = FailureImpl(code = 410, reason = 66, tier = Tier.REMOTE, message = "no reply")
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
                    clientConnection.requestResult(clientConnection.buildMessage(RequestMessages.checkNames()).withArgs(names.toTypedArray()), RequestKeys.KeyNames.RESULT) { result: Any?, failure: FailureException? ->
                        callback.invoke(result == true, failure)
                    }
                }
            } else if (clientConnection == null) {
                callback.invoke(false, FailureImpl(code = 480, reason = 97, tier = Tier.LOCAL, message = "no connection").asFailureException())
            } else {
                callback.invoke(null, null)
            }
        }

    }

    class OnConnectAction(private val client: RenbezaClient, private val capabilities: RenbezaCapabilities?, private val reason: Any?) : (ClientHandler) -> Unit {

        override fun invoke(handler: ClientHandler) {
            // A null reason means no failure is passed to onConnect.
            handler.onConnect(client, capabilities, if (reason != null) FailureImpl.fromReasonWithIds(reason) else null)
        }

    }

}
