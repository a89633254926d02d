/*
 * Handles a connection obtained for a ClientRequest. It checks that the connection belongs to the
 * requested remote component and sends the request with the action's timeout. It then unmarshals
 * the reply and delivers it, schedules a retry through sender.process, or reports a failure. The
 * callback takes a result, a failure and the connection's capabilities. Retries are bounded by
 * maxRetries through the attempt counter, which each scheduled retry passes on.
 */
package io.renbeza.client.meta.bundle

import io.renbeza.client.hasFailureCode
import io.renbeza.client.ClientStickiness
import io.renbeza.client.FailureException
import io.renbeza.client.Tier
import io.renbeza.client.meta.dispatch.ClientRequest
import io.renbeza.client.Action
import io.renbeza.client.meta.dispatch.setRetryFlag
import io.renbeza.client.meta.dispatch.failureOf
import io.renbeza.client.meta.dispatch.hasAnyDetailedCode
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.MainHandler
import io.renbeza.client.meta.logging.LogEvent

/**
 * attempt counts retries already made for this request; a retry is considered only while it is
 * below maxRetries.
 */
internal class ConnectionHandler<A : Action<*>>(
    private val callback: (Any?, Any?, Any?) -> Unit,
    private val request: ClientRequest,
    private val sender: RequestSender<A>,
    private val attempt: Int
) : (ClientConnection?, Exception?) -> Unit {

    override fun invoke(conn: ClientConnection?, e: Exception?) {
        if (e != null) {
            callback(null, e, conn?.capabilities)
            return
        }

        // A null conn gives a null name, so a null connection reaches the check below only when
        // request.remoteName is also null. Any other mismatch is failure 330 with detailed code
        // 121, naming both package names.
        if (conn?.componentName() != request.remoteName) {
            callback(null,
                FailureImpl(
                    requestId = request.requestId,
                    code = 330,
                    detailedCode = 121,
                    message = "${conn?.componentName()?.packageName} != ${request.remoteName?.packageName}"
                ), conn?.capabilities)
            return
        }

        if (conn == null) {
            callback(null,
                FailureImpl(
                    code = 480,
                    detailedCode = 96,
                    origin = Tier.LOCAL,
                    message = "no connection"
                ), null)
            return
        }

        val args = request.info
        val meta = args.descriptor
        @Suppress("UNCHECKED_CAST")
        val action = args.action as A
        val protocol = conn.protocol
        // The message id must resolve for this protocol; a null throws before anything is sent.
        val messageId = args.resolveMessageId(protocol)!!

        conn.send(sender.messageFactory.createFor(messageId, protocol).withRequest(request), meta.timeout) { session, resp, x ->
            var response: Any? = null
            if (resp != null) {
                // Unpacking runs outside the try, so an exception from it is not caught by the
                // handlers below.
                val (content, signature) = sender.unpackResponseFor(conn, resp)
                try {
                    response = sender.marshaller.toPayload(
                        messageId,
                        request.requestId,
                        action,
                        content,
                        signature,
                        null,
                        resp.protocol
                    )
                } catch (x: FailureException) {
                    // no retry whatever the cause
                    callback(null, x, conn.capabilities)
                    return@send
                } catch (t: Throwable) {
                    session.log.log(6, t, "Unmarshall failed: %s -> process: %s", resp, action)
                    callback(null, x ?: t, conn.capabilities)
                    return@send
                }
            }

            if (x != null) {
                var failure: Any? = x
                // true once a retry has been scheduled
                var handled = false
                // A request that already has an activation or subscription time, final or not, is
                // never retried.
                val retryPair = if (attempt < maxRetries) {
                    when {
                        request.activatedTime(ignoreFinal = true) != null ||
                                request.subscribedTime(ignoreFinal = true) != null -> {
                            null
                        }
                        // For code 430, other requests matching this one's RetryFlags turn the
                        // failure into a local 430/160 failure, with no retry. Otherwise the wait
                        // is 1500 ms times the next attempt. For example, attempt 0 retries as
                        // attempt 1 after 1500 ms, and attempt 2 as attempt 3 after 4500 ms. After
                        // that, attempt equals maxRetries and retries stop.
                        hasFailureCode(x, 430) -> {
                            val requests =
                                sender.client.clientManager.filterRequests(
                                    RetryFlags(request))
                            val count = requests.size
                            if (count > 0) {
                                val message = FailureImpl(
                                    requestId = request.requestId,
                                    code = 430,
                                    detailedCode = 160,
                                    origin = Tier.LOCAL,
                                    message = x.message,
                                    error = x)
                                session.log.log(6, "%d conflicting requests processing: %s: %s !~ %s", count, message, request, requests)
                                failure = message.asFailureException()
                                null
                            } else {
                                val retryAttempt = attempt + 1
                                Triple("Renbeza busy", retryAttempt, 1500L * retryAttempt)
                            }
                        }
                        // Detailed code 76 retries after 250 ms only with chunking enabled.
                        // Handing on 3 as the attempt leaves the retried request no further
                        // retries while maxRetries is 3.
                        hasAnyDetailedCode(x, 76) && request.chunkPolicy.isEnabled -> {
                            Triple("remote disconnect", 3, 250L)
                        }
                        else -> {
                            null
                        }
                    }
                } else {
                    null
                }
                if (retryPair != null) {
                    // This attempt shadows the field and is the value passed to the next process
                    // call.
                    val (reason, attempt, backOff) = retryPair
                    val sequence = request.sequence
                    val if_none = 0
                    // A missing sequence counts as 0, so the first tag is r1 followed by the
                    // request id.
                    val currentSequence = (sequence ?: if_none) + 1
                    val retryTag = "r$currentSequence:${request.requestId}"
                    handled = MainHandler.postDelayed(backOff, session.log, retryTag) {
                        sender.process(request, attempt, callback)
                    } != null
                    // The callback is skipped only when the retry was scheduled; a null from
                    // postDelayed reports the failure instead.
                    if (handled) {
                        session.log.apply {
                            if (this.isLoggable(5)) {
                                val message = (request.requestCode ?: "no code") as Any
                                val causeOfFailure = (failureOf(x) ?: x) as Any
                                val loggable = createMessage("Attempting retry in %dms, %s: (%s, %s) -> %s: %s", backOff, reason, messageId, message, request, causeOfFailure)
                                if (loggable is LogEvent) {
                                    this.log(this.tag, 5, loggable)
                                } else if (loggable != null) {
                                    this.log(this.tag, 5, loggable)
                                }
                            }
                        }
                    }
                }
                if (!handled) {
                    callback(response, failure, conn.capabilities)
                }
            } else {
                when {
                    // A disposed request gets no callback; its result is only logged.
                    request.disposed -> {
                        session.log.log(5, "Request already disposed, ignoring result: %s", request)
                    }
                    // A null result for an action whose result type is not nullable becomes remote
                    // failure 470 with detailed code 5000, marked retryable unless the request is
                    // read-only.
                    response == null && !meta.result.nullable -> {
                        callback(null, FailureImpl(
                                requestId = request.requestId,
                                code = 470,
                                detailedCode = 5000,
                                origin = Tier.REMOTE,
                                message = "no result for ${meta.actionType.simpleName} (${args.messageId})").also {
                            setRetryFlag(it, !request.readOnly) }, conn.capabilities)
                    }
                    else -> {
                        sender.invokeCallback(request, response, meta, callback)
                    }
                }
            }

            // A connection with no stickiness that is still connected is closed once the reply is
            // handled; the early returns after unmarshalling errors skip this step.
            if (conn.stickiness === ClientStickiness.NONE && conn.connected) {
                conn.disconnect("non sticky")
            }
        }
    }
}
