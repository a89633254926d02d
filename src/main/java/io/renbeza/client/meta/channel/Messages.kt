package io.renbeza.client.meta.channel

import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.meta.bundle3.BundleException
import io.renbeza.client.meta.bundle3.BundleKey
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.bundle3.MessagePolicy
import io.renbeza.client.meta.activity.RequestMessages
import io.renbeza.client.meta.bundle3.getOptional
import io.renbeza.client.meta.bundle3.isLenient
import io.renbeza.client.meta.util.initCauseSafely

/** A message of a [Channel]: the decoded or built envelope. */
internal typealias Message = io.renbeza.client.meta.bundle3.Message

internal typealias MessageId = io.renbeza.client.meta.bundle3.MessageId

/** Invalid message data; names the protocol, the data and the failing key. */
internal typealias MessageValidationException = BundleException

/** The extras of a message: its payload bundle. */
internal val Message.extras: PersistableBundle
	get() = payload

/**
 * The options of a channel: the endpoint's message policy with the reply timeout of a send that
 * gives none.
 */
internal interface ChannelOptions : MessagePolicy {

	val replyTimeout: Long

	val trace: Boolean

	override val timeout: Long
		get() = replyTimeout
}

/**
 * The channel has stopped; [cause] is the failure that stopped it, [remote] whether it originates
 * at the remote end.
 */
internal class ChannelStoppedException(cause: Throwable?, val remote: Boolean) : RuntimeException(cause?.message ?: "channel stopped") {

	init {
		initCauseSafely(cause)
	}

	fun originName(): String = if (remote) "remote" else "local"
}

/** A message came in with another protocol than the negotiated one. */
internal typealias ProtocolMismatchException = io.renbeza.client.meta.bundle3.ProtocolMismatch

/** A sent message whose reply is awaited. */
internal class PendingReply(val message: Message, val remote: Messenger) {
	override fun toString() = "${message.id}:${message.sequence}"
}

/** Reads the values of message extras. */
internal object BundleCodec {

	fun <T> get(bundle: PersistableBundle?, key: BundleKey<T>?): T? =
		if (bundle == null || key == null) null else bundle.getOptional(key)

	/** Whether failures of the message are only logged. */
	fun isLenient(message: Envelope?): Boolean = message.isLenient()

	/** Whether the message is a heartbeat (ping) or its reply. */
	fun isHeartbeat(message: Message?): Boolean = message != null && message.id.identifier == RequestMessages.pingMessage().identifier && message.id.module == RequestMessages.pingMessage().module
}
