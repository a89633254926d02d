package io.renbeza.client.meta.dispatch

/**
 * All four return the same lazy format suffix, which takes one %s argument.
 */
public object LessThanFormatA : () -> String {
    override fun invoke(): String {
        return " < %s"
    }
}

public object LessThanFormatB : () -> String {
    override fun invoke(): String {
        return " < %s"
    }
}

public object LessThanFormatC : () -> String {
    override fun invoke(): String {
        return " < %s"
    }
}

public object LessThanFormatD : () -> String {
    override fun invoke(): String {
        return " < %s"
    }
}

/**
 * An [Action] together with its [ActionMeta] and the argument values it is sent with. The
 * arguments are positional: `args[i]` is the value of the parameter with ordinal `i + 1`.
 * [operation] is the dispatch code the request was made with (callback, blocking, suspend, ...).
 */
class ActionArguments<A : io.renbeza.client.Action<*>> internal constructor(
    val action: A,
    internal val descriptor: ActionMeta<out A>,
    val operation: Int,
    vararg args: Any?
) {

    val args: Array<out Any?> = args

    val arguments: List<Any?> get() = args.asList()

    /** The protocol version the message id was last resolved for. */
    @Volatile
    var lastProtocol: io.renbeza.client.meta.bundle3.ProtocolVersion? = null
        private set

    /** The fixed message id of the action, or the one last resolved for [lastProtocol]. */
    val messageId: io.renbeza.client.meta.bundle3.MessageId?
        get() = descriptor.messageId ?: lastProtocol?.let { descriptor.messageIdResolver?.selectProtocol(this, it) }

    /** The identifier of the action's message, 0 when not known. */
    val actionId: Int get() = messageId?.identifier ?: 0

    /** Resolves the message id for the given protocol and remembers the protocol. */
    fun resolveMessageId(protocol: io.renbeza.client.meta.bundle3.ProtocolVersion): io.renbeza.client.meta.bundle3.MessageId? {
        lastProtocol = protocol
        return descriptor.messageId ?: descriptor.messageIdResolver?.selectProtocol(this, protocol)
    }

    /** One digit per argument, 1 where a value is supplied; null without arguments. */
    val suppliedMask: String?
        get() = if (args.isEmpty()) null else args.joinToString("") { if (it != null) "1" else "0" }

    /** One digit per argument, 1 where a value is supplied for a deprecated parameter. */
    val validMask: String
        get() = args.indices.joinToString("") { i -> if (args[i] != null && paramAt(i)?.deprecated == true) "1" else "0" }

    /** An action that runs whether or not the client is authenticated. */
    val isPermissive: Boolean get() = descriptor.authenticated == null

    /** The parameter for the argument at [index], by ordinal. */
    internal fun paramAt(index: Int): ActionMeta.Param? = descriptor.params.firstOrNull { it.ordinal == index + 1 }

    /**
     * A result of an action that keeps the app in the background is settled at once: it need not
     * wait for the app to come back to the foreground.
     */
    fun isSettled(): Boolean = descriptor.background

    fun chunkPolicy(): ChunkPolicy<A> = ChunkPolicy(
        action,
        descriptor.background,
        descriptor.internal,
        descriptor.result.chunkable || descriptor.params.any { it.chunkable }
    )

    /**
     * Checks one argument [value] against its [param]: a missing non-nullable value and a value
     * above the size limit are invalid; a value the capabilities lack the privilege or protocol
     * for is invalid under full [compatibility] and otherwise dropped. Returns the failure code
     * ([code]) or null, and the value to send.
     */
    internal fun validateAll(
        log: io.renbeza.client.Logger?,
        code: Int,
        value: Any?,
        param: ActionMeta.Param,
        capabilities: RenbezaCapabilities,
        compatibility: io.renbeza.client.ClientCompatibility?
    ): Pair<Int?, Any?> {
        if (value == null) {
            return (if (param.nullable) null else code) to null
        }
        val size = when (value) {
            is CharSequence -> value.length
            is Collection<*> -> value.size
            is Map<*, *> -> value.size
            else -> null
        }
        if (param.size != null && size != null && size > param.size) {
            return code to value
        }
        val protocol = lastProtocol
        val unsupported = (protocol != null && param.protocol?.matches(this, protocol) == false) ||
                (param.privileges != null && !param.privileges.accepts(capabilities))
        if (unsupported) {
            log?.log("Unsupported argument %s for %s: %s", param, action, compatibility)
            return if (compatibility == io.renbeza.client.ClientCompatibility.FULL) code to value else null to null
        }
        return null to value
    }

    override fun toString(): String = "${action.javaClass.simpleName}${arguments}"
}

/**
 * How a request of [action] is split and scheduled: whether it must stay in the background,
 * whether its failures are kept out of the result mapping ([suppressed], internal actions) and
 * whether its data may be sent and received in chunks ([isEnabled]).
 */
class ChunkPolicy<A : io.renbeza.client.Action<*>>(
    val action: A,
    val mustRemainInBackground: Boolean,
    val suppressed: Boolean,
    val isEnabled: Boolean
)
