package io.renbeza.client.meta.channel

import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.os.RemoteException
import io.renbeza.client.meta.bundle3.CallbackRegistry
import io.renbeza.client.meta.bundle3.DispatchTask
import io.renbeza.client.meta.bundle3.Endpoint
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.bundle3.FailureReason
import io.renbeza.client.meta.bundle3.MessagePolicy
import io.renbeza.client.meta.bundle3.SequenceTag
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.formatDefault
import java.util.concurrent.ConcurrentHashMap

/**
 * A two-way [Messenger] channel of an [Endpoint]. Messages are encoded by the endpoint and sent to a
 * remote Messenger with this channel's own [messenger] as reply target. Replies (negative sequence)
 * are matched to the request they answer by the remote binder and sequence ([CallbackRegistry]);
 * every other incoming message, and the stop of the channel ([ChannelStoppedException]), goes to
 * [handler]. Incoming messages are decoded and logged by [DispatchTask] on the options' looper, or
 * the main looper.
 */
internal class Channel(val endpoint: Endpoint, private val handler: (Channel, Message?, Exception?) -> Unit) : Named {

	override val name: String
		get() = endpoint.name

	val options: MessagePolicy
		get() = endpoint.options

	val log: Logger2 = options.log

	val logger: Logger2?
		get() = log

	/** The codec that decodes incoming messages, the endpoint. */
	val codec: Endpoint
		get() = endpoint

	private val looperHandler = Handler(options.looper ?: Looper.getMainLooper()) { message ->
		DispatchTask(this, message).execute()
		true
	}

	/** The reply target of every message sent on this channel. */
	val messenger = Messenger(looperHandler)

	private val callbacks = CallbackRegistry(this)

	@Volatile
	var isOpen = true
		private set

	@Volatile
	var isClosing = false
		private set

	/** Time of the last message sent or received. */
	@Volatile
	var lastActivity: Long = System.currentTimeMillis()
		private set

	@Volatile
	var lastReceivedAtMillis: Long = 0L

	@Volatile
	var receivedAtMillis: Long = 0L

	/**
	 * Send times of the requests awaiting a reply, by sequence; [put] gives the send time of the
	 * request a reply answers (0 for messages that are no reply or answer nothing sent here).
	 */
	inner class SendTimes {
		private val sent = ConcurrentHashMap<SequenceTag, Long>()

		fun sent(sequence: SequenceTag) {
			sent[sequence] = System.currentTimeMillis()
		}

		fun put(sequence: SequenceTag, error: Boolean): Pair<Long, Boolean?> {
			if (!sequence.isReply) return 0L to null
			val sentAt = sent.remove(sequence.copy(isReply = false)) ?: return 0L to null
			return sentAt to !error
		}

		override fun toString() = "${sent.size} pending"
	}

	val callbackLockingSender = SendTimes()

	/** Matches a reply to the callback registered when its request was sent. */
	inner class ReplyMatcher {
		fun matchesValue(reply: Envelope): Triple<Boolean, Long?, ((Channel, Envelope?, Exception?) -> Unit)?> {
			val moment = callbacks.detach(reply)
			return Triple(moment.hasOccurred(), moment.timeSinceOccurred(), moment.valueOrNull)
		}
	}

	val callbackTypeMatcher = ReplyMatcher()

	/** Receives every decoded message that is not a matched reply. */
	val callbackReceived: (Channel, Envelope, Exception?) -> Unit = { channel, message, exception ->
		lastActivity = System.currentTimeMillis()
		handler(channel, message, exception)
	}

	/**
	 * Sends [message] to [remote]; [callback] gets the reply, or the failure: a timeout after
	 * [timeout] ms, the channel's stop, or an encoding or transport failure (then posted, and null
	 * is returned).
	 */
	fun send(message: Message, remote: Messenger, timeout: Long, callback: (Channel, Message?, Exception?) -> Unit): PendingReply? {
		if (!isOpen || isClosing) {
			post { callback(this, null, ChannelStoppedException(null, false)) }
			return null
		}
		val encoded = try {
			endpoint.encode(message, messenger)
		}
		catch (e: Exception) {
			post { callback(this, null, e) }
			return null
		}
		callbacks.registerWithTimeout(remote, message, timeout) { channel, reply, exception ->
			lastActivity = System.currentTimeMillis()
			callback(channel, reply, exception)
		}
		callbackLockingSender.sent(message.sequence)
		return try {
			remote.send(encoded)
			lastActivity = System.currentTimeMillis()
			PendingReply(message, remote)
		}
		catch (e: RemoteException) {
			// The entry is taken back so the timeout does not call back a second time.
			if (callbacks.hasPending(remote, message.sequence)) {
				post { callback(this, null, e) }
			}
			null
		}
	}

	/**
	 * Sends [message] to [remote] without waiting for a reply; returns the message if it was sent.
	 */
	fun sendWithoutReply(message: Message, remote: Messenger): Message? {
		if (!isOpen || isClosing) return null
		return try {
			remote.send(endpoint.encode(message, messenger))
			lastActivity = System.currentTimeMillis()
			message
		}
		catch (e: Exception) {
			log.log(6, e, "Cannot send: %s -> %s", message, this)
			null
		}
	}

	/**
	 * Stops the channel: every pending reply fails with [exception], and [handler] gets a
	 * [ChannelStoppedException]; [remote] tells whether the stop originates at the remote end.
	 */
	fun fail(exception: Exception, remote: Boolean = false) {
		synchronized(this) {
			if (!isOpen || isClosing) return
			isClosing = true
		}
		try {
			callbacks.failAll(FailureReason(exception.message, exception, remote))
		}
		finally {
			isOpen = false
			isClosing = false
			looperHandler.removeCallbacksAndMessages(null)
		}
		handler(this, null, ChannelStoppedException(exception, remote))
	}

	/**
	 * Runs [block] on the channel's looper after [delay] ms; null once the channel is stopped.
	 */
	fun schedule(delay: Long, name: String?, block: () -> Unit): Runnable? {
		if (!isOpen) return null
		val runnable = Runnable(block)
		return if (looperHandler.postDelayed(runnable, name, delay)) runnable else null
	}

	fun post(delay: Long = 0L, name: String? = null, block: () -> Unit): Runnable {
		val runnable = Runnable(block)
		looperHandler.postDelayed(runnable, name, delay)
		return runnable
	}

	/** Drops the callbacks of the replies awaited from [remote] for messages tagged [tag]. */
	fun cancelTagged(remote: Messenger, tag: String?): Int = callbacks.cancelTagged(remote, tag)

	fun cancel(runnable: Runnable) {
		looperHandler.removeCallbacks(runnable)
	}

	override fun toString() = formatDefault(this, name, endpoint.protocol, isOpen, callbacks)
}
