/*
 * Resolves the client, failure and request handlers for a ClientOptions. Each lookup checks the
 * explicit handler property first, then the options object itself. When searchOthers is true, it
 * also tries the other two handler kinds. The public accessors pass true, while the nested lookups
 * pass false, so the three finders never call each other more than one level deep. Other helpers
 * here send actions to the matching manager, turn byte, char or hex arrays into int arrays with
 * optional random overwriting, and ping by connecting.
 */
@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import io.renbeza.client.config.ConfigAction
import io.renbeza.client.meta.util.Hex
import io.renbeza.client.meta.util.fillRandomBytes
import io.renbeza.client.meta.util.fillRandomChars
import io.renbeza.client.transaction.TransactionAction
import java.nio.CharBuffer
import java.nio.charset.Charset

private fun ClientOptions.findClientHandler(searchOthers: Boolean): ClientHandler? {
    var handler: ClientHandler? = clientHandler
    // If no explicit handler is set, the options object itself is used when it implements
    // ClientHandler.
    handler = handler ?: this as? ClientHandler

    if (handler == null && searchOthers) {
        // The options object is passed as the caller, so a request handler that is the options
        // object itself is excluded here.
        handler = findRequestHandler(this, searchOthers = false) as? ClientHandler
        handler = handler ?: findFailureHandler(searchOthers = false) as? ClientHandler
    }

    return handler
}

private fun ClientOptions.findFailureHandler(searchOthers: Boolean): FailureHandler? {
    var handler = failureHandler
    // The options object only counts when it implements FailureHandlerOnFailure; it is then
    // wrapped rather than cast.
    handler = handler ?: failureHandlerFrom(this)

    if (handler == null && searchOthers) {
        handler = failureHandlerFrom(findRequestHandler(this, searchOthers = false))
        handler = handler ?: failureHandlerFrom(findClientHandler(searchOthers = false))
    }

    return handler
}

/**
 * Any other target, including null, yields null.
 */
private fun failureHandlerFrom(target: Any?) = if (target is FailureHandlerOnFailure) failureHandlerOf(target) else null

private fun ClientOptions.findRequestHandler(caller: Any?, searchOthers: Boolean): RequestHandler? {
    // The explicit property is dropped when it is the same object as the caller.
    var handler = requestHandler.excludeCaller(caller)
    handler = handler ?: requestHandlerFrom(caller, this)

    if (handler == null && searchOthers) {
        handler = requestHandlerFrom(caller, findFailureHandler(searchOthers = false))
        handler = handler ?: requestHandlerFrom(caller, findClientHandler(searchOthers = false))
    }

    return handler
}

// A handler is never returned to the very object asking for it.
private fun RequestHandler?.excludeCaller(caller: Any?) =
    if (this === caller) null else this

private fun requestHandlerFrom(caller: Any?, target: Any?): RequestHandler? {
    var handler = target as? RequestHandler

    if (handler == null) {
        val onRequest = target as? RequestHandlerOnRequest
        val onAbort = target as? RequestHandlerOnAbort
        val onOptions = target as? RequestHandlerOnRequestOptions

        if (onRequest != null || onAbort != null || onOptions != null) {
            // A handler is assembled from whichever of the three callback interfaces the target
            // implements. A missing options callback becomes a no-op, while onRequest and onAbort
            // are passed on as possibly null.
            handler = requestHandlerOf(onRequest, onAbort, onOptions ?: RequestHandlerOnRequestOptions { _, _ -> })
        }
    }

    return handler.excludeCaller(caller)
}

/**
 * Only a request still in CREATED state is processed. The Boolean comes straight from requestFor.
 */
fun <A> Client.call(action: A, requestCode: Long? = null): Boolean where A : Action<*>, A : RequestHandler =
    requestFor(action, requestCode) { request ->
        if (request.state == RequestState.CREATED) {
            request.process()
        }
    }

fun ClientOptions.clientHandler(): ClientHandler? = findClientHandler(true)

fun clientHandlerOf(onConnect: (Client, Capabilities?, Failure?) -> Unit): ClientHandler =
    ClientHandler.of(onConnect)

fun clientHandlerOf(
    onConnect: (Client, Capabilities?, Failure?) -> Unit,
    onCapabilities: (Client, Capabilities) -> Unit
): ClientHandler =
    ClientHandler.of(onConnect, onCapabilities)

@Deprecated(
    message = "As of 1.4.4, use ClientOptions.clientHandler",
    replaceWith = ReplaceWith("clientHandler"),
    level = DeprecationLevel.ERROR
)
/**
 * Declared at ERROR level, so Kotlin code cannot compile against it. It only delegates.
 */
fun ClientOptions.connectionHandler(): ClientHandler? = clientHandler()

@Deprecated(
    message = "As of 1.4.4, use clientHandlerOf",
    replaceWith = ReplaceWith("clientHandlerOf"),
    level = DeprecationLevel.ERROR
)
fun connectionHandlerOf(callback: (Client, Capabilities?, Failure?) -> Unit): ClientHandler =
    clientHandlerOf(callback)

fun ClientOptions.failureHandler(): FailureHandler? = findFailureHandler(true)

/**
 * Each byte is sign-extended, so 0xFF becomes -1. With clobber set, the input is overwritten with
 * random bytes after copying, and the returned array stays a separate copy.
 */
fun fromByteArray(array: ByteArray, clobber: Boolean = false): IntArray {
    val ints = IntArray(array.size)
    for (index in array.indices) {
        ints[index] = array[index].toInt()
    }
    if (clobber) {
        array.fillRandomBytes()
    }
    return ints
}

fun fromCharArray(array: CharArray, clobber: Boolean = false): IntArray {
    val chars = CharBuffer.wrap(array)
    // Encodes as UTF-8, so one char can give several ints; for example 'é' gives the bytes 0xC3
    // 0xA9, which become -61 and -87.
    val encoded = Charset.forName("UTF-8").encode(chars)
    val bytes = ByteArray(encoded.remaining())
    encoded.get(bytes)
    // Both the wrapped input and the encoder's buffer are wiped.
    chars.array().fillRandomChars()
    encoded.array().fillRandomBytes()
    // Here clobber applies only to the intermediate byte copy.
    return fromByteArray(bytes, clobber)
}

fun fromHexArray(array: CharArray, clobber: Boolean = false): IntArray =
    Hex.parseInts(array, clobber = clobber)

fun Client.ping(callback: CallerCallback<Capabilities>) {
    val manager = clientManager
    // The connection state is captured before connecting, so the finally block can tell whether
    // this ping opened the link.
    val connected = manager.connected
    manager.connect { capabilities, failure ->
        try {
            // The callback runs inside try, so the disconnect check still happens if the callback
            // throws.
            callback.invoke(capabilities, failure)
        } finally {
            // Only disconnect if the ping itself opened the connection.
            if (!connected && manager.connected) {
                manager.disconnect("pos ping")
            }
        }
    }
}

fun Client.requestFor(action: Action<*>, requestCode: Long? = null, callback: RequestHandlerOnRequest): Boolean =
    when (action) {
        is TransactionAction -> transactionManager.requestFor(action, requestCode, callback)
        is ConfigAction -> configManager.requestFor(action, requestCode, callback)
        else -> throw IllegalArgumentException("!$action")
    }

/**
 * The caller defaults to the options object, so the options object itself is never returned as its
 * own request handler.
 */
fun ClientOptions.requestHandler(caller: Any? = this): RequestHandler? = findRequestHandler(caller, searchOthers = true)
