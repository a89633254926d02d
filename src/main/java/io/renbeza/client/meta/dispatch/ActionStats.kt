/*
 * ActionStats records a fixed set of facts about one action request when it is built: client
 * version, environment, action class, operation, message type, protocol, argument masks, and bit
 * strings showing which callback interfaces the action implements. Every field except statsMap is
 * computed once in the initialiser, and statsMap is built on first access to supply logging
 * context. toOutput picks a rendering by the delegated output type and hands it to the companion
 * Formatter2. For bundle, JSON and CSV output, the companion runs addStats over a builder made for
 * that format and then builds the result.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.delegate
import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.ProcessingAction
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.bundle3.requestIdString
import io.renbeza.client.meta.logging.ContextProvider
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag
import io.renbeza.client.meta.util.Version
import io.renbeza.client.meta.util.formatNamed
import io.renbeza.client.meta.util.packBits

internal class ActionStats(
    client: RenbezaClient,
    info: ActionArguments<*>,
    requestId: MessageRecord
) : CallbackOutput, ContextProvider {

    val requestId = requestId

    val version: Version? = client.clientManager.descriptor.version

    val environment: String = client.clientOptions.integrator.environment.type

    val action: Class<out Action<*>> = info.descriptor.actionType

	val operation: Int = info.operation

    val type: MessageId? = info.messageId

    val protocol: ProtocolVersion? = info.lastProtocol

    val argsUsage: String? = info.suppliedMask

    /**
     * validMask is kept only when at least one character is '1'. For example, "0100" is kept and
     * "0000" becomes null.
     */
    val argsDeprecated: String? = info.validMask.takeIf { es -> '1' in es }

    // Bit string: unused flag, permissive flag
    val internal: String? = "${Integer.toBinaryString(packBits(false, info.isPermissive)).padStart(2, '0')}".takeIf { es -> '1' in es }

    val implType: Class<out Action<*>> = info.action.javaClass

    val implInstance: String? = try {
		val code = System.identityHashCode(info.action)
		val name = "@%s".format(code.toString(16))
        info.action.toString().substringAfter(implType.name).replace(name, "").let {
			if (it.contains("$code")) it else "$it#$code"
		}
	} catch (_: Throwable) {
		null
	}

    val requestHandlerCallbacks: String? = try {
		val options = listOf(
			RequestHandlerOnAbort::class.java,
			RequestHandlerOnRequestOptions::class.java,
			RequestHandlerOnRequest::class.java,
			RequestHandler::class.java
		)
		// There are five flags: four interface checks on the action, then whether the client
		// options carry a requestHandler. They are reversed and packed, and the binary text is
		// left-padded with zeros to five characters through the "%5s" format and space
		// replacement. For example, "11" becomes "00011". The value is null when no flag is set.
		options.map { it.isInstance(info.action) }.plus(client.clientOptions.requestHandler != null)
			.reversed()
			.toBooleanArray().let { bits ->
				"%${bits.size}s".format("${Integer.toBinaryString(packBits(*bits))}").replace(' ','0')
			}.takeIf { '1' in it }
	} catch (_: Throwable) {
		null
	}

    /**
     * Four flags are packed here: the processing interface, its processingUpdates, the background
     * interface, and its earlyResult. The text is zero-padded to four digits, and the value is
     * null when every flag is false.
     */
    val processingCallbacks: String? = "${Integer.toBinaryString(packBits(
			info.action is ProcessingAction<*>,
			(info.action as? ProcessingAction<*>)?.processingUpdates ?: false,
			info.action is MustRemainInBackground<*>,
			(info.action as? MustRemainInBackground<*>)?.earlyResult ?: false
		)).padStart(4, '0')}".takeIf { it.contains('1') }

    /**
     * NONE gives no locking, so concurrent first reads may build the map more than once. type and
     * argsUsage can be null here, and context() drops those entries.
     */
    val statsMap: Map<String, Any?> by lazy(LazyThreadSafetyMode.NONE) {
        mapOf(

			"action-stats-request-id" to this@ActionStats.requestId.requestIdString(),
			"action-stats-type" to this@ActionStats.type,
			"action-stats-operation" to this@ActionStats.operation,
			"action-stats-args" to this@ActionStats.argsUsage
        )
    }

    /**
     * Uses the request's client, arguments and id, so both constructors fill the fields the same
     * way.
     */
    constructor(request: ClientRequest) : this(request.manager.client, request.info, request.requestId)

    override fun toString(): String = Formatter2.toDebugString(this)

    /**
     * Two different instances are equal only when both requestId and the action class match.
     */
    override fun equals(other: Any?): Boolean = other is ActionStats
        && (this === other
        || requestId == other.requestId
        && action == other.action)

    /**
     * Only the request uuid feeds the hash.
     */
    override fun hashCode(): Int = requestId.uuid.hashCode()

    override fun <T> buildOutput(builder: OutputBuilder<T>,alternate: Boolean, index: Int?): OutputBuilder<T> = Formatter2.addStats(builder, this, alternate, index)

    /**
     * For STRING, alternate selects the short key over the debug text. JSON_OBJECT first renders
     * JSON through a recursive call with the localised type, then parses it. Any unmatched type
     * goes to outputOrThrow.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T = when(type.delegate()) {
		OutputTypes.STRING -> (if (alternate) Formatter2.toKey(this) else Formatter2.toDebugString(this)) as T
        OutputTypes.SHORT_STRING -> Formatter2.toKey(this) as T
        OutputTypes.JSON -> Formatter2.toJson(this, type as OutputType<String>, alternate) as T
		OutputTypes.JSON_OBJECT -> toJsonObject(this@ActionStats.toOutput(localiseOutput(OutputTypes.JSON, type), alternate, index, logLevel, tag)) as T
		OutputTypes.CSV -> Formatter2.toCsv(this, type as OutputType<String>, alternate, index) as T
        OutputTypes.BUNDLE -> Formatter2.toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
        else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
    }

    /**
     * The cast is sound because filterValues removes every null value first.
     */
    @Suppress("UNCHECKED_CAST")
    override fun context(scope: LogScope, tag: LogTag): Map<String, Any> = statsMap.filterValues { it != null } as Map<String, Any>

    private companion object Formatter2 {

		// For operationName, the predicate holds only when the looked-up name differs from the
		// operation's decimal text. Because protocol is nullable, toString() gives the text "null"
		// when it is absent.
		private fun <T> addStats(builder: OutputBuilder<T>, stats: ActionStats, alternate: Boolean, index: Int? = null): OutputBuilder<T> {
			return builder
				.append("version", stats.version)
				.append("type", stats.type?.identifier)
				.appendIf("typeName", stats.type?.toString()) { false }

				.append("requestId", stats.requestId.uuidText)
				.append("module", stats.type?.module)
				.append("protocol", stats.protocol.toString())
				.append("environment", stats.environment)
				.append("internal", stats.internal, false)

				.append("action", stats.action)
				.append("implType", stats.implType)
				.append("implInstance", stats.implInstance)

				.append("operation", stats.operation)
				.appendIf("operationName", OperationNames.nameOf(stats.operation)) { it != stats.operation.toString() }

				.append("argsUsage", stats.argsUsage)
				.append("argsDeprecated", stats.argsDeprecated, false)

				.append("requestHandlerCallbacks", stats.requestHandlerCallbacks, false)
				.append("processingCallbacks", stats.processingCallbacks, false)
		}

		// A null type appears as "null" after the colon in the template.
		private fun toKey(stats: ActionStats): String = "${stats.requestId.requestIdString()}:${stats.type}"

        private fun toBundle(stats: ActionStats, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle = addStats(BundleOutput(type), stats, alternate).build()

        private fun toJson(stats: ActionStats, type: OutputType<String>, alternate: Boolean): String = addStats(JsonOutput(type), stats, alternate).build()

		// The index goes both to the CSV builder and to addStats.
		private fun toCsv(stats: ActionStats, type: OutputType<String>, alternate: Boolean, index: Int?): String = addStats(CsvBuilder(type, index), stats, alternate, index).build()

		// alert is raised exactly when argsDeprecated is non-null, meaning the valid mask had a
		// set bit.
		private fun toDebugString( stats: ActionStats): String = with(stats) { formatNamed(
			stats, "ActionStats",
			*arrayOf(requestId, action, implType, implInstance, argsUsage, argsDeprecated, requestHandlerCallbacks, processingCallbacks),
			alert = argsDeprecated != null
		) }
	}
}
