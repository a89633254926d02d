/*
 * Message-code, level and option constants, plus small helpers used by the dispatch code. The
 * helpers turn a request's state and a message id into a message code, cast a Manager to its
 * RequestDispatcher, lock around a block, and format an action for logging.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.meta.activity.RequestMessages
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.util.formatObject
import java.util.concurrent.locks.ReentrantLock

public const val MESSAGE_CODE_0: Int = 0
public const val MESSAGE_CODE_1: Int = 1
public const val MESSAGE_CODE_2: Int = 2
public const val MESSAGE_CODE_3: Int = 3
public const val MESSAGE_CODE_4: Int = 4
public const val MESSAGE_CODE_5: Int = 5
public const val MESSAGE_CODE_6: Int = 6
public const val MESSAGE_CODE_7: Int = 7

public const val LEVEL_0: Int = 0
public const val LEVEL_1: Int = 1
public const val LEVEL_2: Int = 2
public const val LEVEL_3: Int = 3

public const val MAX_ENTRIES: Int = 64

public const val RETRY_LIMIT: Int = 3

public const val TIMEOUT_MILLIS: Long = 305000L

public const val OPTION_0: Int = 0
public const val OPTION_1: Int = 1
public const val OPTION_2: Int = 2
public const val OPTION_4: Int = 4
public const val OPTION_12: Int = 12

internal fun codeForMessage(entry: ClientRequest?, message: Envelope, response: Boolean): Int {
    return codeForId(entry, message.id, response)
}

/**
 * Gives 4, or 5 for a response, while the request is missing or not complete and the message is
 * not COMPLETED. Otherwise it gives 6, or 7 for a response. Example: a complete request always
 * yields 6 or 7, whatever the message id.
 */
internal fun codeForId(entry: ClientRequest?, messageId: MessageId?, response: Boolean): Int {
    val state = entry?.state
    if (state == null || !state.complete) {
        if (messageId == null) return if (response) 5 else 4
        if (messageId != RequestMessages.COMPLETED) return if (response) 5 else 4
    }
    return if (response) 7 else 6
}

/**
 * An unchecked cast: a Manager that is not a RequestDispatcher throws ClassCastException.
 */
internal fun <A: Action<*>> cast(instance: Manager<A>): RequestDispatcher<A> {
    return instance as RequestDispatcher<A>
}

/**
 * Goes through dispatchWithCallback, so a request that cannot be created reaches the callback
 * rather than the caller.
 */
internal fun <A: Action<*>> enqueue(manager: Manager<A>, action: A, requestCode: Long?, callback: CallerCallback<Request>?): Boolean {
    return (manager as RequestDispatcher<A>).dispatchWithCallback(callback, action, requestCode)
}

internal fun resolveCode(entry: ClientRequest?, messageId: MessageId?, response: Boolean): Int {
    return codeForId(entry, messageId, response)
}

public inline fun <T> withLock(lock: ReentrantLock, block: () -> T): T {
    lock.lock()
    // Unlocks in finally, so the lock is released even when the block throws.
    try { return block() } finally { lock.unlock() }
}

/**
 * When an integrator environment is set, the name gets the platform prefix. requestCode and
 * payload are passed as the formatted arguments.
 */
public fun Action<*>.invokeWithPayload(name: String, requestCode: Long?, payload: String? = null): String {
    return formatObject(
        this,
        CallbackDispatcher.integratorEnvironment?.let { withPlatformPrefix(it, name) } ?: name,
        null,
        arrayOf(requestCode, payload)
    )
}

internal fun resolveMessageCode(entry: ClientRequest?, message: Envelope, response: Boolean): Int {
    return codeForId(entry, message.id, response)
}
