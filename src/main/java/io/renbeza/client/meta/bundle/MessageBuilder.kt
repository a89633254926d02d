/*
 * Collects a request, options, failure, action arguments and data through chained setters, then
 * turns them into a map of header, failure, POS data and optional state bundles. buildBundles runs
 * under the builder's lock and a built flag, so each builder produces bundles once; build and
 * buildMessage both go through it, and a second call of either fails. buildMessage wraps the
 * bundles as a reply to the message the builder was created from, or as a new envelope, and
 * returns any exception in the pair instead of throwing. Factory supplies the codecs and seeds the
 * message id and protocol.
 */
package io.renbeza.client.meta.bundle

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.meta.activity.BundleResponse
import io.renbeza.client.meta.activity.Outcome2
import io.renbeza.client.meta.activity.PayloadKeys
import io.renbeza.client.meta.activity.RequestMessages
import io.renbeza.client.meta.bundle3.Buildable
import io.renbeza.client.meta.bundle3.BundleKey
import io.renbeza.client.meta.bundle3.Message
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.bundle3.chunkMapOf
import io.renbeza.client.meta.bundle3.putValue
import io.renbeza.client.meta.dispatch.ActionArguments
import io.renbeza.client.meta.dispatch.ClientRequest
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.logging.Logger2

/**
 * Builds the bundles of a message (header, failure, POS data and state) once, and wraps them
 * into a [Message] for a given connection.
 */
internal class MessageBuilder<A : Action<*>> internal constructor(
        private val headerMarshaller: BundleCodec,
        private val failureMarshaller: FailureMarshaller,
        private val marshaller: ActionMarshaller<A>?,
        private val messageId: MessageId,
        override val protocol: ProtocolVersion) : Buildable {

    private var failure: FailureImpl? = null
    private var info: ActionArguments<A>? = null
    private var options: RequestOptionsImpl? = null
    var request: ClientRequest? = null
    private var sessionId: String? = null
    private var posData: PersistableBundle? = null
    private var data: Any? = null
    var message: Message? = null
        private set

    private var requestId: MessageRecord? = null

    val log: Logger2? get() = headerMarshaller.log

    fun withRequest(request: ClientRequest) = apply {
        this.request = request
        // The request's info is cast to this builder's action type, and its options go through
        // withOptions so they are stored exactly as a direct withOptions call would store them.
        info = request.info as ActionArguments<A>
        request.options.also {
            withOptions(it)
            // The options' posData replaces any posData set earlier, even when it is null.
            posData = it.posData
        }
    }

    /**
     * Failed if a failure is set, ack for the [RequestMessages.RequestMessageSet.REQUEST_150] and
     * [RequestMessages.RequestMessageSet.REQUEST_200] messages, otherwise succeeded.
     */
    fun resolveResult(messageId: MessageId? = null): Outcome2 {
        // A failure outranks the message id: with no failure, REQUEST_150 and REQUEST_200 give
        // ACK, while any other id or a null id gives SUCCEEDED.
        if (failure != null)
            return Outcome2.FAILED
        if (messageId != null &&
                messageId.identifier == RequestMessages.RequestMessageSet.REQUEST_150.identifier)
            return Outcome2.ACK

        return if (messageId == null) Outcome2.SUCCEEDED else
            if (messageId.identifier == RequestMessages.RequestMessageSet.REQUEST_200.identifier)
                Outcome2.ACK
            else Outcome2.SUCCEEDED
    }

    fun withPosData(posData: PersistableBundle?) = apply {
        this.posData = posData
    }

    fun withOptions(options: RequestOptionsImpl?) = apply {
        this.options = options?.lock(1, true)
    }

    fun withInfo(info: ActionArguments<A>?, data: Any? = null) = apply {
        this.info = info
        // Unlike withData, a null argument keeps the data already set.
        if (data != null) this.data = data
    }

    fun withFailure(failure: FailureImpl?) = apply {
        this.failure = failure
    }

    fun withData(data: Any?) = apply {
        this.data = data
    }

    fun withSessionId(sessionId: String?) = apply {
        // A null argument keeps the previous session id rather than clearing it.
        if (sessionId != null) this.sessionId = sessionId
    }

    private var built = false

    fun buildBundles(sessionId: String?): Map<BundleKey<PersistableBundle>, PersistableBundle> = synchronized(this) {
        // A second call reaches raiseFailureException with code 310 instead of rebuilding.
        if (built) FailureImpl(code = 310, message = "already built").raiseFailureException(request)

        //replace any previously set sessionId, otherwise do nothing
        if (sessionId != null) this.sessionId = sessionId

        // The flag is set before any marshalling, so a builder whose marshalling throws cannot be
        // built again.
        built = true

        chunkMapOf(
                BundleResponse.bundleKey to headerMarshaller.marshalHeader(
                        this.sessionId,
                        resolveRequestId(),
                        request,
                        options,
                        resolveResult(messageId),
                        protocol),
                BundleResponse.failureKey to failureMarshaller.failureToBundle(failure, protocol),
                BundleResponse.posDataKey to posData).also {
            // With info set, the state comes from the action marshaller, or there is no state when
            // no marshaller was given. Without info, a PersistableBundle is used as is, any other
            // value goes into a new bundle under the DATA key, and null data gives no state.
            val state =
                    if (info != null) marshaller?.toPayloadDefaults(messageId, resolveRequestId(), info!!, data, protocol)
                    else data?.let { value ->
                        (value as? PersistableBundle)
                                ?: PersistableBundle().also { bundle -> bundle.putValue(PayloadKeys.KeyNames.DATA, value) }
                    }
            // The state key is left out of the map when there is no state.
            if (state != null) it[BundleResponse.stateKey] = state
        }
    }

    /**
     * A request id copied from a replied-to message wins, then the request's own id, then the
     * options' identity.
     */
    fun resolveRequestId() = requestId ?:
            request?.requestId ?:
            options?.requestIdentity

    fun buildMessage(connection: ClientConnection) = try {
        // The connection's name becomes the session id and overrides any earlier one.
        val buildBundles = buildBundles(connection.name)
        Pair<Message?, java.lang.Exception?>((message?.let { connection.endpoint.newReply(it, buildBundles) }
                ?: connection.endpoint.newEnvelopeWithData(this.messageId, buildBundles, this.protocol, request?.requestId?.name)), null)
    } catch (e: java.lang.Exception) {
        // The failure is logged together with this builder and the connection.
        log?.log(6, e, "Could not build message: %s -> %s", this, connection)
        Pair<Message?, java.lang.Exception?>(null, e)
    }

    /**
     * Passes no session id, so the one stored by withSessionId is used.
     */
    override fun build() = buildBundles(null)

    override fun toString() = "$messageId - $protocol"

    class Factory<A : Action<*>>(val headerMarshaller: BundleCodec,
                                 val failureMarshaller: FailureMarshaller,
                                 private val marshaller: ActionMarshaller<A>? = null) {

        /**
         * The single marshaller fills all three roles.
         */
        constructor(marshaller: ActionMarshaller<A>) :
                this(marshaller, marshaller, marshaller)

        /**
         * Builders from this factory have no action marshaller, so info adds no state.
         */
        constructor(client: RenbezaClient) :
                this(headerMarshaller(client), failureMarshaller(client))

        /** Use when responding to a given [message] */
        fun fromMessage(message: Message) =
                MessageBuilder<A>(headerMarshaller, failureMarshaller, marshaller,
                        message.id, message.protocol).apply {
                    // The reply keeps the original message's request id and protocol.
                    requestId = message.requestId
                    this.message = message
                }

        /**
         * Use when creating a new message with a given [messageId]
         */
        fun createFor(messageId: MessageId, protocol: ProtocolVersion) =
                MessageBuilder<A>(headerMarshaller, failureMarshaller, marshaller, messageId, protocol)

    }
}
