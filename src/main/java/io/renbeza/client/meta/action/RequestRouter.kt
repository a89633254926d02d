/*
 * RequestRouter routes request and reply messages between processes and keeps the callbacks
 * waiting on them. On the sending side, buildEnvelope picks the request or reply action, registers
 * the caller's callback in a holder, and builds an Intent whose extras carry the sequence,
 * timeout, timestamp, sender process and affiliation. On the receiving side, restoreCall reads
 * those extras back into a per-thread CallState. recordDispatch then clears that state, and when a
 * reply is awaited it records a pending entry with a main-looper timeout, which a later
 * buildEnvelope consumes to reuse the original sequence and Messenger. The callbacks map is
 * guarded by lock, pending is a concurrent map, and the two ThreadLocals hold per-thread call and
 * send state.
 */
package io.renbeza.client.meta.action

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.os.Parcelable
import android.util.Log
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.ProcessHolder
import io.renbeza.client.meta.util.ProcessInfo
import io.renbeza.client.meta.util.createProcessInfo
import io.renbeza.client.meta.util.runInProcess
import io.renbeza.client.meta.util.scheduleTimeout
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal object RequestRouter {

    /**
     * Holders keyed by action plus collate number. Every read and write goes through lock, and the
     * map keeps insertion order, which invokeCollated follows.
     */
    private val callbacks = LinkedHashMap<CollateKey, CallbackHolder<*>>()
    private val lock = Any()
    /**
     * Awaited replies keyed by the reply action. Entries leave through removePending or through
     * the timeout that recordDispatch schedules.
     */
    private val pending = ConcurrentHashMap<Message2, PendingRequest>()
    /**
     * Supplies sequences for outgoing actions that have no pending entry; incrementAndGet makes
     * the first one 1.
     */
    private val sequence = AtomicInteger()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set by restoreCall and cleared by recordDispatch, so the current* accessors only see a call
     * while it is being handled on this thread.
     */
    private val currentCall = object : ThreadLocal<CallState>() {
        override fun toString() = "r:" + get()?.action
    }

    // Per-thread stack of sent actions, each with the exception received for it, if any
    private val pendingStack = object : ThreadLocal<LinkedList<Pair<Message2?, MessageException?>>>() {
        override fun initialValue() = LinkedList<Pair<Message2?, MessageException?>>()

        override fun toString() = "s:" + get()
    }

    internal val currentProcess get() = currentCall.get()?.processInfo
    internal val currentAction get() = currentCall.get()?.action
    /**
     * Throws when restoreCall has not set a call on this thread.
     */
    internal fun requireAction() = currentAction ?: throw MessageException("!received")
    internal fun requireProcess() = currentProcess ?: throw MessageException("!received")
    internal val peekSent get() = pendingStack.get()?.peek()
    internal fun requireSent() = peekSent ?: throw MessageException("!sent")

    /**
     * A holder counts as a result only when asListener finds a callback that is itself a holder or
     * a Thrower; any other value maps to null.
     */
    fun Any?.toResult(): Thrower? = when (this) {
        is CallbackHolder<*> -> asListener()
        is Thrower -> this
        else -> null
    }

    @Suppress("UNCHECKED_CAST")
    fun <C> register(action: Message2, collate: Int, callback: C?): CallbackHolder<C>? {
        if (callback == null)
            return null
        return synchronized(lock) {
            val key = action.collate(collate)
            val current = callbacks[key] as? CallbackHolder<C>
            if (current != null) {
                current.addCallback(callback)
            } else

                when (callback) {
                    is SingleListener<*> -> SingleCallbackHolder<Any?>(
                            collate,
                            action,
                            callback
                    ).apply { callbacks[key] = this } as CallbackHolder<C>
                    is BiListener<*, *> -> PairCallbackHolder<Any?, Any?>(
                            collate,
                            action,
                            callback
                    ).apply { callbacks[key] = this } as CallbackHolder<C>
                    else -> error("$action != $callback")
                }
        }
    }

    /**
     * Also cancels main-handler work tokened by the qualified name, which is how the timeout from
     * recordDispatch is withdrawn.
     */
    fun removePending(action: Message2) = pending.remove(action)?.apply {
        mainHandler.removeCallbacksAndMessages(action.qualified)
    }

    // Restores the call state from the extras of a received request, or null when the request is not meant for this side
    fun restoreCall(context: Context, action: Message2, enforceProcess: Boolean, args: Bundle, replyTo: Messenger?) =
            if (args.getInt("_" + ExtraKeys.affiliation(), Int.MIN_VALUE) == action.inverse.affiliation.ordinal) {
                // A missing sequence reads as Int.MIN_VALUE and a missing timeout as -1.
                action.withSequence(args.getInt("_" + ActionResolver.sequence(), Int.MIN_VALUE))
                        .withAwaitReply(args.getLong("_" + ExtraKeys.timeout(), -1))
                        .let { a ->
                            createProcessInfo(
                                    context,
                                    action.module,
                                    action.inverse.affiliation,
                                    args.getInt("_" + ExtraKeys.processId()),
                                    args.getString("_" + ExtraKeys.processName())
                            ).let { p ->
                                CallState(
                                        a,
                                        System.currentTimeMillis() - args.getLong("_" + ExtraKeys.time()),
                                        p,
                                        if (enforceProcess && action.processInfo.id == p.id)
                                            MessageException("!" + p, a)
                                        else
                                            args.getParcelable("_" + ExtraKeys.exception()),
                                        replyTo
                                )
                            }
                        }.also {
                            // Kept for the rest of handling, until recordDispatch removes it.
                            currentCall.set(it)
                        }
            } else null

    /**
     * The returned Envelope has a null intent when the listener is reported as collated; otherwise
     * the caller receives a ready Intent.
     */
    fun <C> buildEnvelope(context: Context, sender: ProcessInfo, action: Message2, collate: Int, awaitReply: PendingCall<C>?, exception: MessageException? = null): Envelope<C> {
        val l = awaitReply?.timeout
        // When the sender shares the action's affiliation, the inverse is sent with no replyTo.
        // Otherwise a pending entry, if present, supplies the original action and Messenger;
        // without one, a fresh sequence is taken.
        val (request, replyTo) =
                if (action.affiliation == sender.affiliation)
                    Pair(action.inverse, null)
                else
                    removePending(action).let { p ->
                        Pair(p?.action ?: action.withSequence(sequence.incrementAndGet()), p?.replyTo)
                    }
        val sent = request.withAwaitReply(l)
        // Pushed for requireSent and pushReceived; recordDispatch pops it on its non-matching
        // branch.
        pendingStack.get()?.push(Pair(sent, null))
        val listener = register(sent, collate, awaitReply?.callback)
        if (ActionResolver.isCollated(listener)) {
            return Envelope(sent, null, listener, replyTo)
        }
        val intent = Intent()
        // An explicit component is used only when flags are set and the connect mode is not
        // UNBIND; otherwise the intent is limited to this package.
        if (sent.flags != null && sent.connect != ConnectMode.UNBIND) {
            intent.setClassName(context, sent.action)
        } else {
            intent.setPackage(context.packageName)
        }

        // The underscore-prefixed keys match exactly what restoreCall reads back.
        intent.setAction(sent.qualified)
                .putExtra("_" + ActionResolver.action(), sent.qualified)
                .putExtra("_" + ActionResolver.sequence(), sent.sequence)
                .putExtra("_" + ExtraKeys.timeout(), l)
                .putExtra("_" + ExtraKeys.time(), System.currentTimeMillis())
                .putExtra("_" + ExtraKeys.processId(), sender.id)
                .putExtra("_" + ExtraKeys.processName(), sender.processName)
                .putExtra("_" + ExtraKeys.affiliation(), sender.affiliation.ordinal)

        (exception as? Parcelable)?.also {
            intent.putExtra("_" + ExtraKeys.exception(), it)
        }
        return Envelope(sent, intent, listener, replyTo)
    }

    /**
     * Branches on affiliation. On a match, it clears the call and may register an awaited reply.
     * On any other affiliation, including a null action, it pops the send stack.
     */
    internal fun recordDispatch(process: ProcessInfo, action: Message2?, log: Logger2?) {
        if (process.affiliation == action?.affiliation) {
            val c = currentCall.get()
            currentCall.remove()
            // Returns whether a reply is awaited and how long to wait for it.
            val (awaiting, timeout) = action.getPending()
            if (awaiting) {
                val reply = action.inverse
                // The Messenger comes from the call just cleared, so the reply can later be routed
                // back to it.
                val request = PendingRequest(reply, c?.replyTo)
                val q = reply.qualified
                val a = process.affiliation
                if (log != null && log.isLoggable(Log.VERBOSE)) {
                    log.createMessage("__d8e2890bc5aa774ff31c056fbb5b8009fe1e1482342e374adc1416f443cba92f__%s__366ccc6c8854ebf35a32f1d8e2bdc285__%s", q, action.qualified)?.also {
                        log.log(a?.toString() ?: log.tag, Log.VERBOSE, it)
                    }
                }
                // put replaces any earlier entry for the same reply, and the warning below logs
                // the replaced one.
                val previous = pending.put(reply, request)
                val po = process.affiliation
                if (log != null && previous != null && log.isLoggable(Log.WARN)) {
                    log.createMessage("__3b6a7d816963fe58eff749d4e91125801e22c7674f9fbe0a7a82bd52384d42b4__%s__366ccc6c8854ebf35a32f1d8e2bdc285__%s", previous.action.qualified, action.qualified)?.also {
                        log.log(po?.toString() ?: log.tag, Log.WARN, it)
                    }
                }
                // Drops the pending reply when it has not arrived in time
                mainHandler.scheduleTimeout(timeout, name = "to:$q", token = q) {
                    pending.remove(reply)
                }
            }
        } else {
            pendingStack.get()?.also {
                if (it.isNotEmpty()) it.pop()
            }.also {
                // True when the stack is null or empty; the ThreadLocal is then removed rather
                // than keeping an empty list.
                if (it?.isEmpty() != false) {
                    pendingStack.remove()
                }
            }
        }
    }

    /**
     * When the top entry holds this exception's action by identity, that entry is replaced so the
     * pair carries the exception. Otherwise a new pair is pushed on top.
     */
    internal fun pushReceived(ae: MessageException) {
        val s = pendingStack.get()
        val a = ae.action.also { a0 ->
            s.peek()?.also { p ->
                if (p.first === a0) {
                    s.pop()
                }
            }
        }
        s.push(Pair(a, ae))
    }


    /**
     * The matching holders are copied under lock and invoked outside it. The match uses the
     * absolute value, so keys collated with -3 and 3 both fire for 3.
     */
    internal fun <S> invokeCollated(state: S? = null, collate: Int) {
        synchronized(lock) {
            callbacks.filter { Math.abs(it.key.collate) == collate }.map { it.value }
        }.forEach {
            it.invokeAll(state)
        }
    }

    override fun toString() = "" + currentCall + "; " + pendingStack + "; p:" + pending

    data class Envelope<C>(val request: Message2, val intent: Intent?, val listener: CallbackHolder<C>?, val replyTo: Messenger?) {
        override fun toString() = request.description
    }

    /**
     * The key is recomputed from the request and collate the same way register does, so
     * drainCallbacks removes the exact map entry.
     */
    sealed class CallbackHolder<C>(collate: Int, val request: Message2, callback: Any?) : Thrower {

        /**
         * The first callback is cast unchecked.
         */
        protected val callbacks = LinkedList<C>(listOf(callback as C))
        protected val key = request.collate(collate)
        /**
         * Set by attach. Its process selects where runInProcess runs callbacks, and it is the
         * receiver unregistered on drain.
         */
        protected var session: MessageReceiver? = null

        fun attach(receiver: MessageReceiver) = receiver.also {
            session = it
        }

        val firstCallback: C?
            get() = synchronized(lock) {
                callbacks.firstOrNull()
            }

        /**
         * Read without lock.
         */
        val callbackCount get() = callbacks.size

        /**
         * The contains check means a callback added twice is invoked once.
         */
        fun addCallback(callback: C?) = this.also {
            if (callback != null && !callbacks.contains(callback))
                callbacks += callback
        }

        /**
         * Copies and clears under lock and drops the map entry, so the next register builds a new
         * holder. The session is unregistered only on request and detached either way.
         */
        fun drainCallbacks(unregister: Boolean) = synchronized(lock) {
            ArrayList(callbacks).also {
                callbacks.clear()
                io.renbeza.client.meta.action.RequestRouter.callbacks.remove(key)
            }.also {
                if (unregister) {
                    session?.unregister()
                }
                session = null
            }
        }

        override fun toString() = if (callbackCount == 1) request.action else request.action + "=" + callbackCount

        /**
         * The session is unregistered only when connectionDied is true. Callbacks that are not
         * Thrower are skipped.
         */
        override fun fail(process: Any?, e: MessageException) {
            runInProcess(session?.processInfo) {
                drainCallbacks(e.connectionDied == true).forEach {
                    (it as? Thrower)?.fail(process, e)
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        fun <S> invokeAll(old: S) {
            runInProcess(session?.processInfo) {
                (this as? SingleCallbackHolder<S>)?.deliver(old, true)
                        ?: (this as PairCallbackHolder<Any?, S>).deliver(null, old, true)
            }

        }

        /**
         * Returns this holder when any callback converts through toResult, otherwise null.
         */
        fun asListener(): Thrower? = synchronized(lock) {
            val q = callbacks.firstOrNull {
                it.toResult() != null
            }
            if (q != null) this else null
        }

    }

    class SingleCallbackHolder<S>(collate: Int, action: Message2, callback: Any?) : CallbackHolder<SingleListener<S>>(collate, action, callback), SingleListener<S> {
        /**
         * Each call drains, so a callback fires at most once per registration.
         */
        internal fun deliver(state: S, unregister: Boolean) {
            drainCallbacks(unregister).forEach {
                it.invoke(state)
            }
        }

        /**
         * Reports the first callback's state.
         */
        override val state: S?
            get() = (firstCallback as SingleListener<S>?)?.state
        /**
         * An external invoke delivers without unregistering the session.
         */
        override fun invoke(state: S) {
            deliver(state, false)
        }
    }

    class PairCallbackHolder<R, S>(collate: Int, action: Message2, callback: Any?) : CallbackHolder<BiListener<R, S>>(collate, action, callback), BiListener<R, S> {
        internal fun deliver(result: R, state: S, unregister: Boolean) {
            drainCallbacks(unregister).forEach {
                it.invoke(result, state)
            }
        }

        override val state: S?
            get() = (firstCallback as BiListener<R, S>?)?.state
        override fun invoke(result: R, state: S) {
            deliver(result, state, false)
        }
    }

    /**
     * time is milliseconds elapsed since the sender's timestamp, as computed in restoreCall.
     */
    internal data class CallState(val action: Message2, val time: Long, override val processInfo: ProcessInfo, val exception: MessageException?, val replyTo: Messenger?) : ProcessHolder {
        override fun toString() = "" + processInfo + ": " + (exception ?: action)
    }

    /**
     * The action stored here is the reply, which buildEnvelope reuses in place of a new sequence.
     */
    internal data class PendingRequest(val action: Message2, val replyTo: Messenger?) {
        override fun toString() = "Pending(action=$action, replyTo=$replyTo)"
    }
}
