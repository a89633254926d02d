package io.renbeza.client.meta.bundle

import android.os.Handler
import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.RequestState
import io.renbeza.client.meta.activity.BundleResponse
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.dispatch.ActionArguments
import io.renbeza.client.meta.dispatch.ActionMeta
import io.renbeza.client.meta.dispatch.ActionRequest
import io.renbeza.client.meta.dispatch.ClientRequest
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.dispatch.RequestDispatcher
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.util.ServerTimestamp

/**
 * Sends the requests of a manager ([dispatcher]) to the Renbeza app: connects through the client's
 * connector, sends the request message built with [marshaller], and hands the unmarshalled reply,
 * or the failure, to the request's callback ([ConnectionHandler]). With [sendWithRetry] it first
 * obtains the request from the remote app ([BindHandler]).
 */
internal class RequestSender<A : Action<*>>(val dispatcher: RequestDispatcher<A>, val marshaller: ActionMarshaller<A>) {

    val client: RenbezaClient
        get() = dispatcher.client

    /** The manager the requests and their options are made by. */
    val config: RequestDispatcher<A>
        get() = dispatcher

    val messageFactory = MessageBuilder.Factory(marshaller)

    private val connector: ClientComponents
        get() = ClientComponents.attach(client)

    /** Sends [request]; [callback] gets (response, failure, capabilities). [attempt] counts retries. */
    fun process(request: ClientRequest, attempt: Int, callback: (Any?, Any?, Any?) -> Unit) {
        connector.connect(ConnectionHandler(callback, request, this, attempt))
    }

    /**
     * Aborts [request] while it is processing: its pending reply is dropped and [failure] is
     * passed on to the request's callback as the outcome. False when no reply was pending.
     */
    fun abort(request: ClientRequest, failure: FailureImpl): Boolean {
        val connection = connector.currentConnection() ?: return false
        return connection.cancel(request.requestId.name)
    }

    /** Asks the remote app for a request for [args], then calls back with the new request. */
    fun sendWithRetry(args: ActionArguments<A>, handler: Handler?, delay: Long?, retry: Boolean, callback: (Any?, Any?, Any?) -> Unit) {
        connector.connect(BindHandler(callback, this, args, retry, handler, delay))
    }

    /** The state bundle of a reply and the failure it reports, if any. */
    fun unpackResponseFor(connection: ClientConnection, response: Envelope): Pair<PersistableBundle?, FailureImpl?> {
        val state = (response as? BundleResponse)?.stateBundle
        return state to connection.newFailureFrom(response)
    }

    /** The options of a request the remote app made, with the locale of its [content]. */
    fun delegateOptions(config: RequestDispatcher<A>, requestId: MessageRecord, content: PersistableBundle, protocol: ProtocolVersion): RequestOptionsImpl =
        config.applyLocale(config.createOptions(requestId), content)

    fun newInvocation(config: RequestDispatcher<A>, options: RequestOptionsImpl, args: ActionArguments<A>, handler: Handler?, requestCode: Long?, obtained: ServerTimestamp?): ClientRequest =
        ClientRequest.create(config, options, args, handler, requestCode, connector.remoteName(), obtained)

    /** Hands the result of [request] to [callback]. */
    fun invokeCallback(request: ClientRequest, response: Any?, meta: ActionMeta<*>, callback: (Any?, Any?, Any?) -> Unit) {
        callback(response, null, connector.capabilities)
    }
}

/**
 * Selects the other requests still processing: they conflict with a retry of [request].
 */
internal class RetryFlags(private val request: ClientRequest) : (ActionRequest<out Action<*>>, Int, Int) -> Int {

    override fun invoke(item: ActionRequest<out Action<*>>, index: Int, left: Int): Int =
        if (item.state == RequestState.PROCESSING && item.requestId != request.requestId) 1 else 0
}
