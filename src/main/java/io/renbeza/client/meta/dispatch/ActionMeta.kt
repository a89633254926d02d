package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.Privileges
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.meta.activity.RequestMessages
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.util.Version
import io.renbeza.client.ProcessingAction
import io.renbeza.client.transaction.TransactionAction
import kotlin.LazyThreadSafetyMode
import kotlin.collections.filterNotNull

/**
 * Represents an [Action]'s specifications, combining its [MessageId] and the parameters
 * and their constraints that it may take and return. An instance is immutable and ***should not*** be
 * modified.
 *
 * @property  module                 The module of the action, taken from the [messageId] when one is given
 * @property  actionType             The [Action] type for this message ID
 * @property  messageIdResolver      The resolver for the message ID; at least one of [messageId] and [messageIdResolver] must be non-null
 * @property  readOnly               `true` if an action only reads data and does not change anything, `false` otherwise
 * @property  authenticated          `true` if the action is authenticated, `false` otherwise
 * @property  configured             `true` if the action requires configuration, by default `true` for transaction actions that are not read-only
 * @property  fullHeader             `true` if a full header should be sent, by default `true` for config actions that are not read-only
 * @property  result                 The result of the action
 * @property  timeout                The optional timeout of the action
 * @property  durationLimit          The maximum duration to wait, by default half of the [timeout] (or 15000 without a timeout)
 * @property  privileges             The [Privileges] that must be present for the action to be able to run
 * @property  onResult               The on result callback for the action
 */
internal class ActionMeta<A : Action<*>>(
    val module: Int,
    val actionType: Class<out A>,
    internal: Boolean,
    val messageId: MessageId? = null,
    val messageIdResolver: ProtocolSelector? = null,
    val readOnly: Boolean = true,
    val authenticated: Boolean? = true,
    val configured: Boolean = TransactionAction::class.java.isAssignableFrom(actionType) && !readOnly,
    val fullHeader: Boolean = ConfigAction::class.java.isAssignableFrom(actionType) && !readOnly,
    param1: Param? = null,
    param2: Param? = null,
    param3: Param? = null,
    param4: Param? = null,
    param5: Param? = null,
    param6: Param? = null,
    val result: Result = Result.create(),
    val timeout: Long?,
    val durationLimit: Long = (timeout ?: 30000L) / 2,
    callback: Array<kotlin.Pair<MessageId, Any>> = emptyArray(),
    val privileges: PrivilegeExpression,
    val privilegesResolver: ((ActionArguments<A>, PrivilegeExpression) -> PrivilegeExpression)? = null,
    val onResult: ((ClientRequest) -> Unit)? = null,
    val options: ((RequestOptionsImpl) -> Unit)? = null
) {

    /**
     * Instances are created only through create, which keeps the defaults in one place.
     */
    class Result private constructor(
        val nullable: Boolean = true,
        val chunkable: Boolean = false
    ) {

        override fun toString(): String {
            // Prints the nullable flag, with ":?" added when chunkable. For example, nullable
            // false and chunkable true gives "false:?".
            return if (chunkable) "$nullable:?" else nullable.toString()
        }

        companion object ResultFactory {

            /**
             * Unlike the private constructor's default, nullable defaults to false here, so
             * Result.create() describes a non-null, non-chunkable result.
             */
            fun create(nullable: Boolean = false, chunkable: Boolean = false): Result {
                return Result(nullable, chunkable)
            }

        }

    }

    /**
     * Constructor using a [MessageId] instead of a [MessageIdResolver].
     */
    constructor(
        actionType: Class<out A>,
        internal: Boolean,
        messageId: MessageId,
        readOnly: Boolean = true,
        authenticated: Boolean? = true,
        configured: Boolean = TransactionAction::class.java.isAssignableFrom(actionType) && !readOnly,
        fullHeader: Boolean = ConfigAction::class.java.isAssignableFrom(actionType) && !readOnly,
        param1: Param? = null,
        param2: Param? = null,
        param3: Param? = null,
        param4: Param? = null,
        param5: Param? = null,
        param6: Param? = null,
        result: Result = Result.create(),
        timeout: Long?,
        durationLimit: Long = (timeout ?: 30000L) / 2,
        callback: Array<Pair<MessageId, Any>> = emptyArray(),
        privileges: PrivilegeExpression,
        privilegesResolver: ((ActionArguments<A>, PrivilegeExpression) -> PrivilegeExpression)? = null,
        onResult: ((ClientRequest) -> Unit)? = null,
        options: ((RequestOptionsImpl) -> Unit)? = null
    ) : this(
        messageId.module, actionType, internal, messageId, null,
        readOnly, authenticated, configured, fullHeader,
        param1, param2, param3, param4, param5, param6,
        result, timeout, durationLimit, callback,
        privileges, privilegesResolver, onResult, options
    )

    init {
        // Only the primary constructor can reach this, since the MessageId constructor always
        // passes a non-null messageId. The error's stack trace shows the failing construction.
        if (messageId == null && messageIdResolver == null) {
            throw IllegalArgumentException("!message id", null)
        }
    }

    /**
     * @param  ordinal      The parameter position, 1 to 6 for ordered parameters and negative for deferred ones
     * @param  type         The type of the parameter, 0 when not given
     * @param  nullable     `true` if the parameter may be null, `false` otherwise
     * @param  chunkable    `true` if a parameter support splitting across multiple next messages, `false` otherwise
     * @param  done         An optional value representing the parameter's completeness
     * @param  size         The optional maximum size of the parameter
     * @param  privileges   The optional [PrivilegeExpression] indicating which privileges can access the parameter
     * @param  version      The optional minimum version required to use and process the parameter
     * @param  protocol     The optional minimum protocol version required to use and process the parameter
     * @param  deprecated   `true` if the parameter is flagged as deprecated
     */
    class Param(
        val ordinal: Int,
        type: Int? = null,
        val nullable: Boolean = true,
        val chunkable: Boolean = false,
        val done: ValueMatcher<Boolean>? = null,
        val size: Int? = null,
        val privileges: PrivilegeExpression? = null,
        val version: ValueMatcher<Version>? = null,
        val protocol: ValueMatcher<ProtocolVersion>? = null,
        val deprecated: Boolean = false
    ) {

        companion object ParamFactory {

            const val ORDINAL_1: Int = 1

            const val ORDINAL_2: Int = 2

            const val ORDINAL_3: Int = 3

            const val ORDINAL_4: Int = 4

            const val ORDINAL_5: Int = 5

            const val ORDINAL_0: Int = 0

            /**
             * Deferred params use ordinal -1 and default to non-nullable and chunkable. Their
             * completeness comes from the given provider rather than a fixed value.
             */
            fun ofDeferred(
                done: ValueMatcher<Boolean>,
                nullable: Boolean = false,
                chunkable: Boolean = true,
                type: Int? = null,
                size: Int? = null,
                protocol: ValueMatcher<ProtocolVersion>? = null,
            ) = Param(
                -1,
                type = type,
                nullable = nullable,
                chunkable = chunkable,
                done = done,
                size = size,
                protocol = protocol
            )

            /**
             * Also uses ordinal -1, but done is a fixed Boolean. That routes it through the
             * secondary constructor, which wraps done, version and protocol into providers. Flags
             * are never chunkable.
             */
            fun ofFlag(
                done: Boolean = true,
                nullable: Boolean = false,
                type: Int? = null,
                size: Int? = null,
                version: Version? = null,
                protocol: ProtocolVersion? = null,
            ) = Param(
                -1,
                type = type,
                nullable = nullable,
                done = done,
                size = size,
                version = version,
                protocol = protocol,
            )

            /**
             * The single privilege is turned into an expression through
             * PrivilegeExpressions.ofPrivilege. The ordinal factories never set chunkable, and
             * they require nullable to be stated explicitly.
             */
            fun ofOrdinal1(
                nullable: Boolean,
                type: Int? = null,
                size: Int? = null,
                privilege: Privileges? = null,
                version: Version? = null,
                protocol: ProtocolVersion? = null,
                deprecated: Boolean = false,
            ) = Param(
                1,
                type = type,
                nullable = nullable,
                size = size,
                version = version,
                protocol = protocol,
                privileges = PrivilegeExpressions.ofPrivilege(privilege),
                deprecated = deprecated
            )

            fun ofOrdinal2(
                nullable: Boolean,
                type: Int? = null,
                size: Int? = null,
                privilege: Privileges? = null,
                version: Version? = null,
                protocol: ProtocolVersion? = null,
                deprecated: Boolean = false,
            ) = Param(
                2,
                type = type,
                nullable = nullable,
                size = size,
                version = version,
                protocol = protocol,
                privileges = PrivilegeExpressions.ofPrivilege(privilege),
                deprecated = deprecated
            )

            fun ofOrdinal3(
                nullable: Boolean,
                type: Int? = null,
                size: Int? = null,
                privilege: Privileges? = null,
                version: Version? = null,
                protocol: ProtocolVersion? = null,
                deprecated: Boolean = false,
            ) = Param(
                3,
                type = type,
                nullable = nullable,
                size = size,
                privileges = PrivilegeExpressions.ofPrivilege(privilege),
                version = version,
                protocol = protocol,
                deprecated = deprecated
            )

            fun ofOrdinal4(
                nullable: Boolean,
                type: Int? = null,
                size: Int? = null,
                privilege: Privileges? = null,
                version: Version? = null,
                protocol: ProtocolVersion? = null,
                deprecated: Boolean = false,
            ) = Param(
                4,
                type = type,
                nullable = nullable,
                size = size,
                privileges = PrivilegeExpressions.ofPrivilege(privilege),
                version = version,
                protocol = protocol,
                deprecated = deprecated
            )

            fun ofOrdinal5(
                nullable: Boolean,
                type: Int? = null,
                size: Int? = null,
                privilege: Privileges? = null,
                version: Version? = null,
                protocol: ProtocolVersion? = null,
                deprecated: Boolean = false,
            ) = Param(
                5,
                type = type,
                nullable = nullable,
                size = size,
                privileges = PrivilegeExpressions.ofPrivilege(privilege),
                version = version,
                protocol = protocol,
                deprecated = deprecated
            )

            fun ofOrdinal6(
                nullable: Boolean,
                type: Int? = null,
                size: Int? = null,
                privilege: Privileges? = null,
                version: Version? = null,
                protocol: ProtocolVersion? = null,
                deprecated: Boolean = false,
            ) = Param(
                6,
                type = type,
                nullable = nullable,
                size = size,
                privileges = PrivilegeExpressions.ofPrivilege(privilege),
                version = version,
                protocol = protocol,
                deprecated = deprecated
            )

        }

        /**
         * This check runs before the type property below is initialised, because Kotlin runs init
         * blocks and property initialisers in declaration order, so it must only read ordinal. It
         * rejects only ordinals above 6, so zero and negative (deferred) ordinals pass.
         */
        init {
            if (ordinal > 6) {
                throw IllegalArgumentException("$ordinal > 6", null)
            }
        }

        /**
         * A missing type becomes 0, so findParam(0) matches the first param created without a
         * type.
         */
        val type = type ?: 0

        /**
         * @param  done        Indicates if the parameter is done, see the [done] property of this class
         * @param  version     The optional minimum version required to use and process the parameter
         * @param  protocol    The optional minimum protocol version required to use and process the parameter
         * @param  privileges  The optional [PrivilegeExpression] indicating which privileges can access the parameter
         */
        constructor(
            ordinal: Int,
            type: Int? = null,
            nullable: Boolean = true,
            chunkable: Boolean = false,
            done: Boolean = true,
            size: Int? = null,
            privileges: PrivilegeExpression? = null,
            version: Version? = null,
            protocol: ProtocolVersion? = null,
            deprecated: Boolean = false
        ) : this(
            ordinal,
            type,
            nullable,
            chunkable = chunkable,
            done = ValueMatcher<Boolean> { _, _ -> done },
            size,
            privileges,
            PrivilegeUtils.ofValue(version),
            PrivilegeUtils.ofValue(protocol),
            deprecated
        )

        override fun toString(): String {
            // Positive ordinals print as is. Zero and negative ones print as "~" plus the absolute
            // value, so -1 gives "~1".
            val order = if (ordinal > 0) ordinal.toString() else "~" + Math.abs(ordinal)
            // For example, ordinal 2, type 5, nullable false and size 16 give "2-5:false:<=16",
            // with the remaining parts appended only when present.
            var d = order + "-" + type + ":" + nullable
            if (chunkable) d += ":?"
            if (size != null) d += ":<=$size"
            if (version != null) d += ":$version"
            if (protocol != null) d += ":$protocol"
            if (privileges != null) d += ":$privileges"
            return d
        }
    }

    /**
     * @property  internal   `true` if the action is internal, either as given or by being a [ForegroundMarker]
     * @property  background `true` if the action is a [MustRemainInBackground] action
     * @property  params     The list of [Param actions parameters]
     */
    val internal = internal || ForegroundMarker::class.java.isAssignableFrom(actionType)

    /**
     * Derived only from the action class, in the same way as the internal flag above.
     */
    val background = MustRemainInBackground::class.java.isAssignableFrom(actionType)

    /**
     * Keeps the param1 to param6 argument order and drops nulls. A param's index in this list is
     * therefore not its ordinal when an earlier slot is null. For example, only param2 and param5
     * given gives a two-element list.
     */
    val params = listOf(param1, param2, param3, param4, param5, param6).filterNotNull()

    /**
     * Counts only the non-null params, not the highest ordinal.
     */
    val paramCount = params.size

    /**
     * Built on first access. The given pairs go in first, so a later duplicate key in the callback
     * array overwrites an earlier one.
     */
    val callbacks: Map<MessageId, Any> by lazy {
        val map = mutableMapOf<MessageId, Any>()
        map.putAll(callback)

        // processing actions also get both processing callbacks of their module, set to false:
        // the request id and completion messages
        if (ProcessingAction::class.java.isAssignableFrom(this.actionType)) {
            // These puts come after putAll, so for processing actions they replace any value the
            // caller gave for the same two callbacks with false. The callbacks are moved onto this
            // action's module so they match its message IDs.
            map.put(RequestMessages.getPrefix().copy(module = module), false)
            map.put(RequestMessages.COMPLETED.copy(module = module), false)
        }

        map
    }

    /**
     * Returns the first match in params order, or null when no param has this type.
     */
    fun findParam(type: Int): Param? {
        return params.firstOrNull { param -> param.type == type }
    }

    /** Returns the combined description: `messageId: params: result` */
    val description: String by lazy(LazyThreadSafetyMode.NONE) {
        // Computed lazily without locking, since all inputs are fixed at construction.
        var rep = ""
        if (messageId != null)
            rep += "$messageId: "
        // Uses the list's bracketed toString of each Param. For example, message ID M with one
        // ordinal-1 untyped nullable param and a default result gives "M: [1-0:true]: false".
        rep += "${params}: $result"
        rep
    }

    /**
     * Equality and hashCode depend only on actionType. Two metas with different message IDs,
     * params or privileges are equal when they describe the same action class.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ActionMeta<*>) return false
        if (other === this) return true
        return this.actionType == other.actionType
    }

    /** Uses the action type's [hashCode]. */
    override fun hashCode(): Int {
        return actionType.hashCode()
    }

    /** @return The [description] field. */
    override fun toString(): String {
        return description
    }

}

/** Marks an action the SDK runs for itself, in the foreground: such actions count as internal. */
internal interface ForegroundMarker
