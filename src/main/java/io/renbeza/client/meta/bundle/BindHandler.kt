/*
 * Handles a finished binding for one action by sending the action's message over the returned
 * connection and turning the reply into an invocation, or else into a failure. The callback
 * receives a result, a failure and the connection's capabilities. A send failure with detailed
 * code 76 is retried once, after 250 ms, through sender.sendWithRetry with the retry flag set, so
 * a second such failure is reported.
 */
package io.renbeza.client.meta.bundle

import android.os.Handler
import io.renbeza.client.Action
import io.renbeza.client.Tier
import io.renbeza.client.meta.activity.RequestMessages
import io.renbeza.client.meta.bundle3.requestIdString
import io.renbeza.client.meta.dispatch.ActionArguments
import io.renbeza.client.meta.dispatch.hasAnyDetailedCode
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.MainHandler
import io.renbeza.client.meta.logging.LogEvent

/**
 * retry is true when this handler serves a send that was already retried; handler and delay go
 * unchanged to the invocation or the retry.
 */
internal class BindHandler<A : Action<*>>(
    private val callback: (Any?, Any?, Any?) -> Unit,
    private val sender: RequestSender<A>,
    private val args: ActionArguments<A>,
    private val retry: Boolean,
    private val handler: Handler?,
    private val delay: Long?
) : (ClientConnection?, Exception?) -> Unit {

    override fun invoke(conn: ClientConnection?, e: Exception?) {
        // A binding error is passed on as is, with capabilities only if a connection came back.
        if (e != null) {
            callback(null, e, conn?.capabilities)
            return
        }

        if (conn == null) {
            callback(null, FailureImpl(
                code = 480,
                detailedCode = 95,
                origin = Tier.LOCAL,
                message = "no connection"), null)
            return
        }

        // The message id is the RequestMessages prefix bound to the module of this client's
        // manager (its marshaller's index).
        val messageId = RequestMessages.getPrefix().copy(module = sender.marshaller.index)
        val protocol = conn.protocol
        // The message carries the arguments and the id resolved for this connection's protocol;
        // the reply lambda runs with either a response or an exception x, within 30000 ms.
        conn.send(sender.messageFactory.createFor(messageId, protocol).withInfo(args, args.resolveMessageId(protocol)), 30000L) { session, resp, x ->
            var failure: Exception? = x

            if (x != null) {
                // Only a first attempt retries; if postDelayed returns null, no retry was
                // scheduled and x is reported below.
                if (!retry && hasAnyDetailedCode(x, 76)) {
                    if (MainHandler.postDelayed(250L, session.log, "rf") {
                            val at = delay ?: "no code"
                            val requestToReference = args
                            session.logger?.apply {
                                if (isLoggable(4)) {
                                    val loggable = createMessage("Retrying because remote disconnect: (%s, %s) -> %s", messageId, at, requestToReference)
                                    if (loggable is LogEvent) {
                                        log(tag, 4, loggable)
                                    } else if (loggable != null) {
                                        log(tag, 4, loggable)
                                    }
                                }
                            }
                            // Passing true as the retry flag stops this send from scheduling
                            // another retry.
                            sender.sendWithRetry(args, handler, delay, true, callback)
                        } != null) {
                        session.log.apply {
                            if (isLoggable(5)) {
                                val loggable = createMessage("Attempting retry, remote disconnect: (%s, %s) -> %s: %s", messageId, delay ?: "no code", args, x)
                                if (loggable is LogEvent) {
                                    log(tag, 5, loggable)
                                } else if (loggable != null) {
                                    log(tag, 5, loggable)
                                }
                            }
                        }
                        return@send
                    }
                }
            } else {
                try {
                    // A null resp with no error throws here and is reported by the catch below.
                    val content = resp!!.payload
                    val (payload, signature) = sender.unpackResponseFor(conn, resp)
                    val timeMillis = conn.serverTimestamp()

                    val bundle =
                        sender.marshaller.toPayload(
                            resp.id,
                            null,
                            args.action,
                            payload,
                            signature,
                            null,
                            resp.protocol)

                    val requestId = resp.requestId
                    // The reply is accepted only when its request id's string form equals the
                    // unmarshalled payload; otherwise remote failure 500 with detailed code 400 is
                    // reported.
                    if (requestId == null || requestId.requestIdString() != bundle) {
                        callback(null, FailureImpl(
                            code = 500,
                            detailedCode = 400,
                            origin = Tier.REMOTE,
                            message = "cannot obtain a request id"), conn.capabilities)
                        return@send
                    } else {
                        // Request data comes from the raw payload, and the invocation uses the
                        // server timestamp read before unmarshalling.
                        val requestData = sender.delegateOptions(sender.config, requestId, content, conn.protocol)
                        callback(sender.newInvocation(sender.config, requestData, args, handler, delay, timeMillis), null, conn.capabilities)
                        return@send
                    }
                } catch (ex: Exception) {
                    // An unpacking or unmarshalling error replaces the send failure and is logged
                    // at level 6.
                    failure = ex
                    session.log.log(6, ex, "Unmarshall failed: %s -> request for: %s", resp, args.action)
                }
            }

            // Reached after an unretried send error or a caught exception, always with a null
            // result.
            callback(null, failure, conn.capabilities)
        }
    }
}
