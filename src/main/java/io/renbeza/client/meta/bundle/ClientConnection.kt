package io.renbeza.client.meta.bundle

import io.renbeza.client.hasFailureCode
import android.app.Application
import android.content.ComponentName
import android.os.IBinder
import android.os.Messenger

import io.renbeza.client.ClientStickiness
import io.renbeza.client.FailureException
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.Tier
import io.renbeza.client.meta.channel.BundleCodec
import io.renbeza.client.meta.bundle3.BundleKey
import io.renbeza.client.meta.channel.Channel
import io.renbeza.client.meta.channel.ChannelOptions
import io.renbeza.client.meta.channel.ChannelStoppedException
import io.renbeza.client.meta.bundle3.Endpoint
import io.renbeza.client.meta.channel.Message
import io.renbeza.client.meta.bundle3.MessageException
import io.renbeza.client.meta.channel.MessageId
import io.renbeza.client.meta.channel.extras
import io.renbeza.client.meta.channel.MessageValidationException
import io.renbeza.client.meta.channel.PendingReply
import io.renbeza.client.meta.channel.ProtocolMismatchException
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.dispatch.ActionDescriptor
import io.renbeza.client.meta.dispatch.mergeCapabilities
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.dispatch.Disposable
import io.renbeza.client.meta.dispatch.mustReport
import io.renbeza.client.meta.dispatch.throwableOf
import io.renbeza.client.meta.dispatch.hasLocalOrigin
import io.renbeza.client.meta.dispatch.hasDetailedCode
import io.renbeza.client.meta.dispatch.withOrigin
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.QuarantineManager
import io.renbeza.client.meta.dispatch.RenbezaCapabilities
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.activity.BundleResponse
import io.renbeza.client.meta.remote.Outcome
import io.renbeza.client.meta.remote.RemoteMessages
import io.renbeza.client.meta.remote.asComponentName
import io.renbeza.client.meta.remote.keys.Extra
import io.renbeza.client.meta.session.Connection
import io.renbeza.client.meta.util.ServerTimestamp
import io.renbeza.client.meta.util.formatDefault
import io.renbeza.client.meta.util.formatNamed

import kotlin.Pair
import kotlin.collections.setOf

/**
 * Connection to a remote Renbeza app, exchanging messages via a [Messenger] based channel.
 */
internal class ClientConnection(private val connector: ClientConnector, private val messageFactory: MessageBuilder.Factory<*>, targetApp: RenbezaTargetApp, private val remote: IBinder): Connection, Disposable {


	/**
	 * Set once disposal of this connection has started.
	 */
	private var disposeCalled = false


	/**
	 * Last resolved failure of the handshake, if any.
	 */
	private var lastFailure: FailureImpl? = null


	/**
	 * Capabilities last received from the remote end.
	 */
	var capabilities: RenbezaCapabilities? = null
		private set


	/**
	 * Messenger used as reply target for messages sent via the channel.
	 */
	private val messenger = Messenger(binder())


	private val options = object : ChannelOptions {
		override val application: Application = connector.options.application

		override val log: Logger2 = connector.options.log

		// Default reply timeout of 60 seconds, used when send is given no timeout.
		override val replyTimeout: Long = 60000L

		// Tracing is also enabled whenever level 2 is loggable.
		override val trace: Boolean = connector.options.trace || connector.options.log.isLoggable(2)

		override fun toString() = formatDefault(this)
	}


	private val decoder = messageFactory.headerMarshaller


	private val failureFactory = messageFactory.failureMarshaller


	val endpoint = Endpoint.create(Protocols.S1.version, connector.name, options, setOf(
		Protocols.S1,
		Protocols.S2,
		Protocols.S3,
		Protocols.S4,
		Protocols.S5,
		Protocols.S6,
		Protocols.S7,
		Protocols.S8,
		Protocols.S9,
		Protocols.S10,
		Protocols.S11,
		Protocols.S12,
		Protocols.S13,
		Protocols.S14
	))


	private val initialTargetApp: RenbezaTargetApp = targetApp


	/**
	 * Channel to the remote end; its handler processes incoming messages and channel failures.
	 */
	private val channel = Channel(endpoint, handler = { source, message, exception ->
		if (exception is ChannelStoppedException) {
			// The record is built only when level 3 is loggable.
			source.log.logLazily(3) {
				createMessage("Connection closed via %s origin: %s", exception.originName(), this@ClientConnection)
			}
			dispose(exception)
		}
		else {
			var result = failureOf("message", message, exception)

			// Code 490 is what a disconnect message resolves to in failureOf. Such failures skip
			// the message handlers, and they are passed to failure() unless their detailed code is
			// 75.
			if (hasFailureCode(result, 490)) {
				if (!hasDetailedCode(result, 75)) {
					failure(result, null)
				}
			}
			else {
				val handler = ClientConnector.handlerFor(message)

				if (handler != null) {
					handler(source, message, result)
					updateFromMessage(message)
				}
				else {
					if (connected) {
						// When not connected, the failure is logged as is and may be null.
						result = if (result == null) {
							failure(470, "cannot handle message", 5010, Tier.LOCAL)
						}
						else {
							failure(withOrigin(result, Tier.LOCAL))
						}
					}
					source.log.log(6, result, "Cannot handle message: %s -> %s", message ?: "no message", this@ClientConnection)
				}
			}
		}
	})


	override val name: String = channel.name


	/**
	 * Stickiness of connection.
	 */
	var stickiness: ClientStickiness = manager.clientOptions.stickiness
		private set


	private val idleTimer = Pinger(this, channel)


	override val connected: Boolean
		get() = connector.connected


	override val disposed: Boolean
		get() = disposeCalled || !channel.isOpen


	/**
	 * Whether or not the channel is open and not closing.
	 */
	val active: Boolean
		get() = !channel.isClosing && channel.isOpen


	val manager: RenbezaClient
		get() = connector.manager


	val renbezaVersion: String
		get() = connector.renbezaVersion


	val protocol: ProtocolVersion
		get() = endpoint.protocol


	/**
	 * The target app of the current capabilities, otherwise the target app given at creation.
	 */
	val targetApp: RenbezaTargetApp
		get() = capabilities?.targetApp ?: initialTargetApp


	override fun binder(): IBinder = remote


	override fun componentName(): ComponentName = targetApp.asComponentName()


	fun lastActivity(): Long = channel.lastActivity


	fun serverTimestamp(): ServerTimestamp? = manager.serverTimestamp


	fun updateServerTimestamp(time: ServerTimestamp) {
		manager.serverTimestamp = time
	}


	/**
	 * Logs the record built by [record] if the logger is present and [level] is loggable.
	 */
	private inline fun Logger2?.logLazily(level: Int, record: Logger2.() -> LogEvent?) {
		if (this != null && isLoggable(level)) {
			record()?.let { log(level, it) }
		}
	}


	/**
	 * Parses capabilities from the message extras.
	 */
	fun resolveCapabilities(message: Message, pruneExisting: Boolean): RenbezaCapabilities {
		val id = message.protocol
		val extras = message.extras

		val target = resolveTarget(message) ?: throw MessageValidationException(id, extras, Extra.target?.key, null)

		return decoder.decodeCapabilities(BundleCodec.get(extras, Extra.options), connector.renbezaVersion, target, pruneExisting, id)
	}


	fun resolveTarget(message: Message): ActionDescriptor? {
		return decoder.decodeTarget(BundleCodec.get(message.extras, Extra.target), message.protocol, targetApp.asComponentName().packageName, targetApp)
	}


	/**
	 * Creates a corresponding failure from the specified message if it is a [BundleResponse].
	 */
	fun newFailureFrom(message: Message): FailureImpl? {
		return when (message) {
			is BundleResponse -> failureFactory.create(resolveTarget(message), message.id, message.failure, endpoint.protocol)
			else -> null
		}
	}


	/**
	 * Records the server time of the message and logs a warning if the message is old.
	 */
	fun checkMessageTime(message: Message?) {
		if (message != null) {
			val timestamp = decoder.decodeTimestamp(BundleCodec.get(message.extras, Extra.timestamp), message.protocol)

			if (timestamp != null) {
				val now = System.currentTimeMillis()
				// Peers supporting S12 send a sent-at time; older peers only give the creation
				// time (decodeTimestamp picks it). For example, a message sent 2000 ms ago has an
				// age of 2000 and is logged, since it exceeds 1500. The timestamp is recorded
				// whatever the age.
				val sent = timestamp.serverTime
				val age = now - sent

				if (age > 1500L) {
					manager.logger.logLazily(5) {
						createMessage("Incoming message is ~%dms old: %s << %s -> %s", age, ServerTimestamp.format(sent), ServerTimestamp.format(now), message)
					}
				}
				updateServerTimestamp(timestamp)
			}
		}
	}


	/**
	 * Updates the capabilities from the message, if it carries any.
	 *
	 * @return `first` the current capabilities; `second` `true` if the capabilities
	 * changed, `false` if unchanged, `null` if the message carried none
	 */
	fun pollCapabilities(message: Message?): Pair<RenbezaCapabilities?, Boolean?> {
		if (message == null || !connector.connected) {
			return Pair(null, null)
		}

		// A message without a target extra, or whose status does not imply capabilities, leaves
		// the capabilities untouched and reports `null` as the change.
		if (BundleCodec.get(message.extras, Extra.target) == null || !impliesCapabilities(message)) {
			return Pair(capabilities, null)
		}

		val previous = capabilities
		// Existing entries are pruned only when no capabilities were known before.
		val updated = mergeCapabilities(previous, resolveCapabilities(message, previous == null))
		val now = System.currentTimeMillis()

		// Equal capabilities are only touched with the current time and are not reassigned or
		// posted.
		if (previous == updated) {
			previous?.resetTimestamp(now)
			return Pair(previous, false)
		}

		updated?.resetTimestamp(now)
		capabilities = updated

		val previousReadiness = previous?.readiness
		// Readiness is compared only when both the previous readiness and the updated capabilities
		// exist. Logging is at level 4 when the update is complete (no part defaulted) and its
		// readiness is unchanged, absent or ready; otherwise it is at level 5.
		val readiness = if (previousReadiness != null && updated != null) updated.readiness else null
		val readinessUnchanged = previousReadiness == readiness
		val level = if (updated != null && updated.getCapabilityFlags() == 0 && (readinessUnchanged || readiness == null || readiness.ready)) 4 else 5

		connector.log.logLazily(level) {
			if (!readinessUnchanged) {
				createMessage("Capabilities and readiness updated: %s -> %s", updated, readiness)
			}
			else {
				createMessage("Capabilities: %s", updated)
			}
		}

		return Pair(updated, true)
	}


	/**
	 * Posts the changed capabilities to the client manager.
	 */
	fun postCapabilities(capabilities: RenbezaCapabilities?) {
		val manager = manager
		manager.clientManager.post(manager.options.handler, 25) {
			// This runs after the delay, so the capabilities may have been replaced in the
			// meantime; the check logs that case but still passes on the posted value.
			manager.onCapabilitiesChanged(this, checkConcurrentCapabilities(capabilities))
		}
	}


	/**
	 * Creates a corresponding failure from the message or exception.
	 *
	 * @return `null` if the message was handled without failure
	 */
	fun failureOf(type: String, message: Message?, exception: Exception?): FailureException? {
		checkMessageTime(message)

		// A stopped channel whose cause is already a FailureException returns that cause
		// unchanged. Otherwise the cause, or the stopping origin, becomes the reason.
		val resolved: FailureImpl = when (exception) {
			is ChannelStoppedException -> {
				(exception.cause as? FailureException)?.let { return it }
				FailureImpl.fromReason(exception.cause ?: "stopped by ${exception.originName()}")
			}

			is ProtocolMismatchException -> return failure(exception)

			is MessageException -> {
				// Lenient message exceptions become a plain failure without going through the
				// connector; all others are routed through failure().
				if (!BundleCodec.isLenient(exception.request)) {
					return failure(exception)
				}
				FailureImpl.fromReason(exception)
			}

			null -> {
				if (message == null) {
					return failure(470, "no $type")
				}

				if (message.status != 0) {
					return failure(470, "invalid $type")
				}

				// The protocol of an incoming message is enforced only while connected.
				if (message.protocol != endpoint.protocol && connector.connected) {
					return failure(FailureImpl.fromReason(ProtocolMismatchException(message)).asFailureException())
				}

				// A disconnect always resolves to code 490. A remote failure with detailed code 78
				// is labelled "logout" and keeps its detailed code and origin. Without a remote
				// failure, detailed code 76 with remote origin is used.
				if (message.id == RemoteMessages.disconnect) {
					val remoteFailure = newFailureFrom(message)
					val disconnect = if (remoteFailure != null) {
						val logout = remoteFailure.detailedCode == 78
						FailureImpl(
							code = 490,
							detailedCode = remoteFailure.detailedCode,
							origin = remoteFailure.origin,
							message = if (logout) "logout" else "remotely evicted",
							error = remoteFailure.asFailureException()
						)
					}
					else {
						FailureImpl(code = 490, detailedCode = 76, origin = Tier.REMOTE, message = "remotely disconnected")
					}
					return disconnect.asFailureException()
				}

				if (message is BundleResponse && message.failure != null) {
					// A response carrying a failure whose status outcome is SUCCEEDED is treated
					// as handled without failure.
					if (decoder.decodeOutcome(BundleCodec.get(message.extras, Extra.status), endpoint.protocol) == Outcome.SUCCEEDED) {
						return null
					}

					val remoteFailure = newFailureFrom(message)
					if (remoteFailure != null) {
						// The recovery is always returned, but it is passed to failure() only when
						// the remote failure must be reported.
						val recovery = QuarantineManager.enforce(remoteFailure.asFailureException(), capabilities)
						if (mustReport(remoteFailure)) {
							failure(recovery)
						}
						return recovery
					}
					return failure(450, "remote failure")
				}

				// Only replies that passed every check above reach polling. Capabilities are
				// posted only when they actually changed.
				val (polled, changed) = pollCapabilities(message)
				if (changed == true) {
					postCapabilities(polled)
				}

				return null
			}

			else -> return failure(exception)
		}

		return resolved.asFailureException()
	}


	/**
	 * Disposes the connection; a non-null [reason] is reported to the connector.
	 */
	fun dispose(reason: Any?, clear: Boolean = false) {
		// The check and the flag are set under one lock, so only the first call cancels the idle
		// timer and reports the reason. `disposed` is read before `disposeCalled` is set, so it
		// reflects the state before this call. A channel that is already closed also counts as
		// disposed here, and then nothing is done.
		val wasDisposed = synchronized(this) {
			disposed.also { disposeCalled = true }
		}

		if (!wasDisposed) {
			idleTimer.dispose(clear)

			if (reason != null) {
				val current = capabilities
				if (current != null) {
					connector.onDisposed(current, reason)
				}
				else {
					options.log.log(5, throwableOf(reason), "Disposed connection: %s", this)
				}
			}
		}
	}


	override fun dispose(clear: Boolean) {
		dispose(null, clear)
	}


	fun newMessage(messageId: MessageId): MessageBuilder<*> {
		return messageFactory.createFor(messageId, endpoint.protocol)
	}


	/**
	 * Applies the negotiated protocol, stickiness and capabilities of the handshake reply.
	 *
	 * @return the failure if the production target app does not match this client build
	 * and [checkProduction] is set, otherwise `null`
	 */
	fun verifyProduction(negotiatedProtocol: ProtocolVersion, reply: Message?, stickiness: ClientStickiness, checkProduction: Boolean): FailureImpl? {
		// The protocol and stickiness are applied before the reply is polled, and whatever the
		// outcome of the production check.
		negotiateProtocolVersion(negotiatedProtocol)
		this.stickiness = stickiness

		val remoteApp = pollCapabilities(reply).first?.targetApp

		if (remoteApp?.target == RenbezaTarget.PRODUCTION) {
			val version = manager.clientManager.descriptor

			// The check fails when versionName (appVersion) differs from versionCode as text. For
			// example, code 12 with name "12" passes, while name "1.2" fails.
			if (version.appVersion != version.versionCode.toString()) {
				val failure = FailureImpl(
					code = 200,
					detailedCode = 56,
					origin = Tier.LOCAL,
					message = "$version !~ $remoteApp (${remoteApp.app})"
				)
				// The failure is kept even when checkProduction is off. Only with checkProduction
				// are the capabilities cleared and the failure returned.
				lastFailure = failure

				if (checkProduction) {
					capabilities = null
					return failure
				}
			}
		}

		manager.connectedAt = System.currentTimeMillis()
		return null
	}


	/**
	 * Returns the last handshake failure; restarts the idle timer if [debounce] and a failure exists.
	 */
	fun lastFailure(debounce: Boolean = false): FailureImpl? {
		val failure = lastFailure
		// The idle timer is restarted only when debouncing and a failure exists.
		if (debounce && failure != null) {
			idleTimer.restartPinging()
		}
		return failure
	}


	fun failure(code: Int, reason: String, detailedCode: Int = 0, origin: Tier = Tier.REMOTE, busy: Boolean = false): FailureException {
		return connector.failure(code, reason, detailedCode, origin, busy)
	}


	fun failure(exception: Exception?, origin: Tier? = null): FailureException {
		return connector.failure(exception, origin)
	}


	/**
	 * Logs if the capabilities were replaced while [capabilities] was being processed.
	 */
	fun checkConcurrentCapabilities(capabilities: RenbezaCapabilities?): RenbezaCapabilities? {
		val current = this.capabilities
		if (current != capabilities) {
			options.log.log(5, "Capabilities have changed concurrently: %s !~ %s: %s", capabilities, current, this)
		}
		return capabilities
	}


	fun <T> request(message: MessageBuilder<*>, resultKey: BundleKey<T>, nullableResult: Boolean = false, resultTimeout: Long? = null, result: (T?, FailureException?) -> Unit): PendingReply? {
		return send(message, resultTimeout) { _, reply, exception ->
			val failure = exception as? FailureException
			// The result is read only when there is a reply and no failure.
			val value = if (failure == null && reply != null) BundleCodec.get(reply.extras, resultKey) else null

			when {
				failure != null -> result(null, failure)
				// A null value is accepted only with nullableResult; otherwise the caller gets 470
				// "no result".
				value != null || nullableResult -> result(value, null)
				else -> result(null, failure(470, "no result"))
			}
		}
	}


	/**
	 * Sends the message and passes the reply, or the failure, to [handler].
	 */
	fun send(message: MessageBuilder<*>, replyTimeout: Long? = null, handler: (Channel, Message?, Exception?) -> Unit): PendingReply? {
		val (built, exception) = message.buildMessage(this)

		if (built != null && exception == null) {
			val pending = channel.send(built, messenger, replyTimeout ?: endpoint.options.timeout) { replyChannel, reply, replyException ->
				updateFromMessage(reply)
				try {
					handler(replyChannel, reply, failureOf("reply", reply, replyException))
				}
				catch (e: Exception) {
					replyChannel.fail(e)
				}
			}

			// The outgoing message counts as activity only if the channel accepted it.
			if (pending != null) {
				updateFromMessage(built)
			}
			return pending
		}

		// Build failures reach the handler asynchronously, never before send returns. With no
		// exception this resolves to 470 "no message".
		channel.post {
			handler(channel, null, failureOf("message", null, exception))
		}
		return null
	}


	fun <T> request(messageId: MessageId, resultKey: BundleKey<T>, nullableResult: Boolean = false, resultTimeout: Long? = null, result: (T?, FailureException?) -> Unit): PendingReply? {
		return request(newMessage(messageId), resultKey, nullableResult, resultTimeout, result)
	}


	/**
	 * Posts the block to the channel.
	 */
	fun post(delay: Long = 0L, name: String? = null, block: () -> Unit): Runnable {
		return channel.post(delay, name, block)
	}


	fun disconnect(code: Int, detailedCode: Int, reason: String, fromConnector: Boolean) {
		if (fromConnector) {
			// When called from the connector, the channel is failed locally with false; otherwise
			// the connector handles the disconnect.
			channel.fail(failure(code, reason, detailedCode, Tier.LOCAL), false)
		}
		else {
			connector.disconnect(code, detailedCode, reason)
		}
	}


	fun fail(failure: FailureException) {
		// The second argument is true only for failures that are not classified as local.
		channel.fail(failure, !hasLocalOrigin(failure.failure))
	}


	/**
	 * Sends the message without waiting for a reply.
	 */
	fun sendWithoutReply(message: MessageBuilder<*>): Boolean {
		val built = message.buildMessage(this).first
		if (built != null && channel.sendWithoutReply(built, messenger) != null) {
			updateFromMessage(built)
			return true
		}
		return false
	}


	/**
	 * Drops the pending replies of the messages tagged [tag] (the request they belong to).
	 */
	fun cancel(tag: String): Boolean = channel.cancelTagged(messenger, tag) > 0


	fun sendWithoutReply(block: (ClientConnection) -> MessageBuilder<*>): Boolean {
		return sendWithoutReply(block(this))
	}


	/**
	 * Restarts the idle timer unless the message is a heartbeat.
	 */
	fun updateFromMessage(message: Message?) {
		// Heartbeats are not counted as activity, so they do not keep an idle connection alive.
		if (!BundleCodec.isHeartbeat(message)) {
			idleTimer.restartPinging()
		}
	}


	fun disconnect(reason: String = "says goodbye") {
		connector.disconnect(reason)
	}


	fun negotiateProtocolVersion(protocol: ProtocolVersion) {
		val previous = endpoint.protocol
		endpoint.setProtocol(protocol)

		if (protocol != previous) {
			connector.log.logLazily(4) {
				createMessage("Negotiated protocol: %s -> %s: %s", previous, protocol, this@ClientConnection)
			}
		}
	}


	/**
	 * Returns whether or not the status extras of the message imply capabilities.
	 */
	fun impliesCapabilities(message: Message): Boolean {
		val status = BundleCodec.get(message.extras, Extra.status)
		message.protocol

		// A missing or empty status, or a status that cannot be read, yields false. A status whose
		// capabilities entry is absent rather than false counts as implying capabilities.
		val implied = if (status != null && !status.isEmpty()) {
			try {
				BundleCodec.get(status, Extra.Status.capabilities) != false
			}
			catch (e: Throwable) {
				null
			}
		}
		else {
			null
		}

		return implied ?: false
	}


	override fun toString() = formatNamed(this, "ClientConnection", *arrayOf<Any?>(
		connector.renbezaVersion,
		endpoint.protocol,
		targetApp.asComponentName(),
		stickiness,
		connector,
		channel,
		active
	))
}
