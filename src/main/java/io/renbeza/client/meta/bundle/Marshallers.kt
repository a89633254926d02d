package io.renbeza.client.meta.bundle

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.Privilege
import io.renbeza.client.Privileges
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.Tier
import io.renbeza.client.meta.activity.Outcome2
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.bundle3.getOptional
import io.renbeza.client.meta.bundle3.putValue
import io.renbeza.client.meta.bundle3.readList
import io.renbeza.client.domain.TippingVariant
import java.util.Currency
import io.renbeza.client.meta.bundle3.write
import io.renbeza.client.meta.dispatch.ActionArguments
import io.renbeza.client.meta.dispatch.ActionDescriptor
import io.renbeza.client.meta.dispatch.ClientRequest
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.RenbezaCapabilities
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.remote.keys.Extra
import io.renbeza.client.meta.schema.keys.FailureKeys
import io.renbeza.client.meta.util.ServerTimestamp
import java.util.Locale

/**
 * Writes the header bundle (the payload) of an outgoing message: the request record, the session
 * (connector) id, the outcome and the time; and reads the connection extras of an incoming one:
 * the remote app ([Extra.target]), its capabilities ([Extra.options]), its outcome ([Extra.status])
 * and the time it sent the message ([Extra.timestamp]).
 */
internal interface HeaderMarshaller {

	val client: RenbezaClient

	val log: Logger2?

	fun marshalHeader(sessionId: String?, requestId: MessageRecord?, request: ClientRequest?, options: RequestOptionsImpl?, outcome: Outcome2, protocol: ProtocolVersion): PersistableBundle {
		val header = PersistableBundle()
		header.putValue(io.renbeza.client.meta.activity.BundleCodec.Response.REQUEST_ID, requestId.write(protocol))
		header.putValue(Extra.session, sessionId)
		header.putValue(Extra.status, PersistableBundle().also { it.putValue(Extra.Status.outcome, outcome.name) })
		val now = System.currentTimeMillis()
		header.putValue(Extra.timestamp, PersistableBundle().also {
			it.putValue(Extra.Timestamp.createdAt, requestId?.created ?: now)
			it.putValue(Extra.Timestamp.sentAt, now)
		})
		return header
	}

	/**
	 * The remote app as the target extra describes it; [targetApp] itself when the extra names the
	 * same package and target (a missing package is [packageName], a missing target the expected one).
	 */
	fun decodeTarget(target: PersistableBundle?, protocol: ProtocolVersion, packageName: String, targetApp: RenbezaTargetApp): ActionDescriptor? {
		target ?: return null
		val remotePackage = target.getOptional(Extra.Target.packageName) ?: packageName
		val remoteTarget = target.getOptional(Extra.Target.target)?.let { name -> RenbezaTarget.values().firstOrNull { it.name == name } } ?: targetApp.target
		val app = if (remotePackage == targetApp.packageName && remoteTarget == targetApp.target) targetApp else RenbezaTargetApp(remotePackage, remoteTarget)
		return ActionDescriptor(
			target.getOptional(Extra.Target.merchant) ?: client.options.integrator.merchant,
			app,
			remotePackage,
			target.getOptional(Extra.Target.name),
			target.getOptional(Extra.Target.version),
			target.getOptional(Extra.Target.appId),
			target.getOptional(Extra.Target.versionCode),
			target.getOptional(Extra.Target.buildTime),
			target.getOptional(Extra.Target.sdkName),
			target.getOptional(Extra.Target.sdkVersion))
	}

	/**
	 * The capabilities of the remote app [target] from the options extra: its store and terminal,
	 * service provider, schemes, privileges, locales, tipping variants and texts. Parts it leaves out
	 * or cannot be read are absent; privileges and locales it names but unknown here are left out.
	 */
	fun decodeCapabilities(options: PersistableBundle?, renbezaVersion: String, target: ActionDescriptor, pruneExisting: Boolean, protocol: ProtocolVersion): RenbezaCapabilities {
		val data = options ?: PersistableBundle.EMPTY
		val privileges: List<Privilege> = data.getOptional(Extra.Options.privileges)?.mapNotNull { name -> Privileges.values().firstOrNull { it.name == name } } ?: emptyList()
		val locales = data.getOptional(Extra.Options.locales)?.map { Locale.forLanguageTag(it) } ?: emptyList()
		val currencies = data.getOptional(Extra.Options.currencies)?.mapNotNull { code -> runCatching { Currency.getInstance(code) }.getOrNull() }
		val store = storeOf(data.getOptional(Extra.Options.store), protocol, log)
		val terminal = terminalPairOf(data.getOptional(Extra.Options.terminal), protocol, store, currencies, log)?.first
		val schemes = data.getOptional(Extra.Options.schemes).readList(protocol, log) { scheme, _, _, _ -> schemeOf(scheme, protocol, log) } ?: emptyList()
		val defaultScheme = data.getOptional(Extra.Options.defaultScheme)?.let { id -> schemes.firstOrNull { it.id == id } }
		val tippingVariants = data.getOptional(Extra.Options.tippingVariants)?.map { ConstantRegistry.resolve(TippingVariant::class.java, it) } ?: emptyList()
		return RenbezaCapabilities(
			client,
			data.getOptional(Extra.Options.id) ?: target.appPackage ?: renbezaVersion,
			data.getOptional(Extra.Options.partnerId) ?: "",
			protocol,
			target,
			data.getOptional(Extra.Options.authenticated),
			data.getOptional(Extra.Options.locked),
			terminal,
			cachedServiceOf(data.getOptional(Extra.Options.serviceProvider), protocol, log),
			data.getOptional(Extra.Options.defaulted) ?: 0,
			privileges,
			defaultScheme,
			schemes,
			locales,
			tippingVariants,
			data.getOptional(Extra.Options.textIds)?.toSet() ?: emptySet(),
			null)
	}

	/**
	 * The server time of a message: peers supporting S12 send a sent-at time, older peers only give
	 * the creation time.
	 */
	fun decodeTimestamp(timestamp: PersistableBundle?, protocol: ProtocolVersion): ServerTimestamp? {
		timestamp ?: return null
		val sentAt = if (protocol >= Protocols.S12) timestamp.getOptional(Extra.Timestamp.sentAt) else null
		val time = sentAt ?: timestamp.getOptional(Extra.Timestamp.createdAt) ?: return null
		return ServerTimestamp(ServerTimestamp.format(time), time)
	}

	fun decodeOutcome(status: PersistableBundle?, protocol: ProtocolVersion): Outcome2? =
		status?.getOptional(Extra.Status.outcome)?.let { name -> Outcome2.values().firstOrNull { it.name == name } }
}

/** The header codec of a [MessageBuilder]. */
internal typealias BundleCodec = HeaderMarshaller

/**
 * Writes a failure into the failure bundle of a message, and makes the failure of a received
 * failure bundle.
 */
internal interface FailureMarshaller {

	val client: RenbezaClient

	val log: Logger2?

	fun failureToBundle(failure: FailureImpl?, protocol: ProtocolVersion): PersistableBundle? {
		failure ?: return null
		return PersistableBundle().also {
			it.putValue(FailureKeys.CODE, failure.code)
			it.putValue(FailureKeys.DETAILED_CODE, failure.detailedCode)
			it.putValue(FailureKeys.ORIGIN, failure.origin?.name)
			it.putValue(FailureKeys.MESSAGE, failure.message)
			it.putValue(FailureKeys.ID, failure.id)
			it.putValue(FailureKeys.VERSION, failure.version)
		}
	}

	/**
	 * The failure the remote app [target] reports in [failure] for the message [id]; null for a
	 * missing or empty bundle. Without a code it is a remote failure (450).
	 */
	fun create(target: ActionDescriptor?, id: MessageId, failure: PersistableBundle?, protocol: ProtocolVersion): FailureImpl? {
		if (failure == null || failure.isEmpty) return null
		return FailureImpl(
			id = failure.getOptional(FailureKeys.ID),
			code = failure.getOptional(FailureKeys.CODE) ?: CODE_450,
			detailedCode = failure.getOptional(FailureKeys.DETAILED_CODE),
			origin = failure.getOptional(FailureKeys.ORIGIN)?.let { name -> Tier.values().firstOrNull { it.name == name } } ?: Tier.REMOTE,
			version = failure.getOptional(FailureKeys.VERSION) ?: target?.sdk,
			message = failure.getOptional(FailureKeys.MESSAGE) ?: "$id",
			failureMessage = localizedMessageOf(failure.getOptional(FailureKeys.LOCALIZED), protocol))
	}
}

/**
 * Marshals the actions of a manager: the state bundle of a request ([toPayloadDefaults]) and the
 * result of a reply's state bundle ([toPayload]); it is also the header and failure codec of the
 * messages it builds.
 */
internal interface ActionMarshaller<A : Action<*>> : HeaderMarshaller, FailureMarshaller {

	override val client: RenbezaClient

	override val log: Logger2?

	/** The module of the manager's messages. */
	val index: Int

	fun toPayload(mid: MessageId?, record: MessageRecord?, action: A, root: PersistableBundle?, ok: FailureImpl?, error: PersistableBundle?, p: ProtocolVersion): Any?

	fun toPayloadDefaults(mid: MessageId?, record: MessageRecord?, info: ActionArguments<A>, model: Any?, p: ProtocolVersion): PersistableBundle
}

internal class HeaderMarshallerImpl(override val client: RenbezaClient, override val log: Logger2?) : HeaderMarshaller

internal class FailureMarshallerImpl(override val client: RenbezaClient, override val log: Logger2?) : FailureMarshaller
