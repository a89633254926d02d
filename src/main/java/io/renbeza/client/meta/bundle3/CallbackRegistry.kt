/*
 * Keeps reply callbacks for each remote binder, keyed by sequence, each stored with an optional
 * scheduled timeout runnable and an optional tag. registerWithTimeout schedules a timer on the
 * session and stores the handler through put. Later, a reply or the timer claims the entry through
 * take, which detach, hasPending and retry also use; take removes the entry, cancels its timer and
 * drops the binder's map once it is empty. cancelTagged, removeBinder and failAll clear entries in
 * bulk and cancel their timers, but only failAll invokes callbacks. Dead binders are purged only
 * when take meets them.
 */
package io.renbeza.client.meta.bundle3

import android.os.IBinder
import android.os.Messenger
import io.renbeza.client.meta.util.Moment
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

internal class CallbackRegistry(val bridge: ClientSession) {

    // Entries of (binder -> (sequence -> (callback, timeout, tag)))
    val binderCallbacks = WeakHashMap<IBinder, ConcurrentHashMap<SequenceTag, Moment<Triple<(ClientSession, Envelope?, Exception?) -> Unit, Runnable?, String?>>>>()

    /**
     * Drops every entry of the remote's binder and cancels their timers without invoking any
     * callback, returning how many entries were dropped; a null remote or unknown binder yields 0.
     */
    fun removeBinder(remote: Messenger?): Int {
        binderCallbacks.remove(remote?.binder)?.apply {
            for (it in this.values) {
                val (_, timeout, _) = it.valueOrNull ?: continue
                timeout?.let { bridge.cancel(it) }
            }
            return size
        }
        return 0
    }

    /**
     * A null or blank tag cancels nothing; otherwise only entries with an equal tag are removed,
     * with their timers cancelled, and the binder's map is dropped if it ends up empty.
     */
    fun cancelTagged(remote: Messenger?, tag: String?) = if (tag.isNullOrBlank()) 0 else {
        val binder = remote?.binder
        binderCallbacks[binder]?.run {
            var count = 0
            val it = values.iterator()
            while (it.hasNext()) {
                val (_, timeout, oldTag) = it.next().valueOrNull ?: continue
                if (oldTag == tag) {
                    if (timeout != null) {
                        bridge.cancel(timeout)
                    }
                    it.remove()
                    ++count
                }
            }
            if (this.isEmpty()) {
                binderCallbacks.remove(binder)
            }
            count
        } ?: 0
    }

    /**
     * The sum counts every stored entry of each binder, including entries whose callback is not
     * invoked, and the whole registry is cleared afterwards.
     */
    fun failAll(reason: FailureReason) = binderCallbacks.keys.fold(0) { sum, key ->
        val callbacks = binderCallbacks[key]
        sum + if (callbacks == null) 0 else {
            callbacks.size.also {
                for (moment in callbacks.values) {
                    val pending = moment.hasOccurred()
                    val (callback, timeout, _) = moment.valueOrNull ?: continue
                    // Only entries whose moment has occurred are cancelled and failed, with a null
                    // envelope and the reason as the exception.
                    if (pending) {
                        if (timeout != null) {
                            bridge.cancel(timeout)
                        }
                        callback(bridge, null, reason)
                    }
                }
            }
        }
    }.also {
        binderCallbacks.clear()
    }

    /**
     * Claims the entry named by the envelope's replyTo and sequence, returning just the callback
     * with the claimed moment's timing.
     */
    fun detach(message: Envelope): Moment<((ClientSession, Envelope?, Exception?) -> Unit)?> = take(message.replyTo, message.sequence).let {
        Moment.withTimeOf(it.valueOrNull?.first, it)
    }

    fun registerWithTimeout(remote: Messenger?, message: Envelope, timeout: Long, doCallback: (ClientSession, Envelope?, Exception?) -> Unit) {
        val sequence = message.sequence
        val tag = message.tag
        // When the timer fires it claims the entry itself, so the timeout callback runs only if a
        // reply has not already taken it; take also cancels this timer when a reply arrives first.
        val timer = bridge.schedule(timeout, "?${message.id}:${message.sequence}") {
            if (take(remote, sequence).hasOccurred()) {
                doCallback(bridge, null, MessageTimeout(message, timeout))
            }
        }
        put(remote, sequence, doCallback, tag, timer)
    }

    fun put(remote: Messenger?, sequence: SequenceTag, handler: (ClientSession, Envelope?, Exception?) -> Unit, tag: String?, timeout: Runnable?) {
        // Nothing is stored for a null remote.
        if (remote != null) {
            val remoteBinder = remote.binder
            val callbacks = binderCallbacks[remoteBinder] ?: ConcurrentHashMap<SequenceTag, Moment<Triple<(ClientSession, Envelope?, Exception?) -> Unit, Runnable?, String?>>>().also {
                binderCallbacks[remoteBinder] = it
            }
            // Without a timeout, an existing entry is merged: a null new tag keeps the old one, so
            // old tag "a" plus new null stays "a", while the timing comes from the new moment.
            if (timeout == null) callbacks.merge(sequence, Moment.ofNow(Triple(handler, null, tag))) { current, new ->
                val finalTag = tag ?: current.valueOrNull?.third

                Moment.withTimeOf(Triple(handler, null, finalTag), new)
            } else {
                // With a timeout, any earlier entry is replaced outright.
                callbacks.put(sequence, Moment.ofNow(Triple(handler, timeout, tag)))
            }
        }
    }

    fun isEmpty(): Boolean {
        return binderCallbacks.isEmpty()
    }

    fun hasPending(remote: Messenger?, sequence: SequenceTag): Boolean {
        return take(remote, sequence).hasOccurred()
    }

    /**
     * Claims the entry, cancelling its timer, and stores the handler and tag again with no timeout
     * under the non-reply sequence; returns false if nothing was pending.
     */
    fun retry(remote: Messenger?, sequence: SequenceTag): Boolean = take(remote, sequence).valueOrNull?.let { (handler, _, tag) ->
        put(remote, sequence.copy(isReply = false), handler, tag, null)
        true // Signal success
    } ?: false

    fun take(remote: Messenger?, sequence: SequenceTag): Moment<Triple<(ClientSession, Envelope?, Exception?) -> Unit, Runnable?, String?>> {

        // A dead binder has all its entries purged and an empty moment is returned.
        val remoteBinder = remote?.apply {
            if (!binder.isBinderAlive()) {
                removeBinder(this)
                return Moment.of()
            }
        }?.binder ?: return Moment.of()

        // Entries are looked up with isReply cleared, so a reply's sequence finds the entry stored
        // for its request.
        return binderCallbacks[remoteBinder]?.run {
            remove(sequence.copy(isReply = false)).also {
                if (isEmpty()) {
                    binderCallbacks.remove(remoteBinder)
                }
            }?.let { moment ->
                val triple = moment.valueOrNull ?: return@let null
                val (_, timeout, _) = triple

                if (timeout != null) {
                    bridge.cancel(timeout)
                }

                // The returned triple has no timeout because it was just cancelled.
                Moment.withTimeOf(triple.copy(second = null), moment)
            }
        } ?: Moment.of()
    }

    override fun toString(): String {
        return binderCallbacks.toString()
    }
}
