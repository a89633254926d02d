package io.renbeza.client.meta.action

import android.os.Parcel
import android.os.Parcelable
import io.renbeza.client.meta.util.Affiliation
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.ProcessHolder
import io.renbeza.client.meta.util.ProcessInfo
import io.renbeza.client.meta.util.processInfoOfAffiliation
import java.util.Objects
import kotlin.LazyThreadSafetyMode.NONE

/**
 * Uniquely identifies an action as well as optionally carries a [start] context.
 *
 * Note: in order to flow, all fields must be parcelable.
 */
class Message2 constructor(
    val module: String,
    val affiliation: Affiliation,
    val action: String,
    /** The sequence number, negated on the [inverse] action. */
    val sequence: Int? = null,
    /** The context that an action is operating on. Can be a class, class name or anything actually. Serialized as boolean or string. */
    val start: Any? = null,
    /**
     * Action flags are used to specify how an action should be handled.
     */
    val flags: Int = 0,
    /**
     * The connect mode used when binding to the process hosting the module.
     */
    val connect: ConnectMode = ConnectMode.START,
    /**
     * Timeout for awaiting a reply, if any. Values <= 0 are turned into null by [withAwaitReply].
     * Once a reply has been sent via [sendOnce], [replied] is set on this (!) action.
     */
    val awaitReply: Long? = null,
    /** Set to true when a reply has already been sent for this action. */
    var replied: Boolean = false,
) : Parcelable, ProcessHolder, Named {

    /** The inverse of this action, with opposite affiliation and negated sequence. */
    val inverse: Message2 by lazy(NONE) { Message2(
        module, affiliation.opposite(),
        action,
        if (sequence != null) -sequence else null,
        if (start != null) true else null,
        flags, connect, awaitReply, replied
    ) }

    override val processInfo: ProcessInfo by lazy(NONE) {
        processInfoOfAffiliation(module, affiliation)
    }

    /**
     * Computed once on first access, with whatever useHashedKeys returned then; NONE means no
     * synchronisation on that first access.
     */
    val qualified: String by lazy(NONE) {
        key()
    }

    val description: String by lazy(NONE) {
        // Action "pay" with sequence 4 and a timeout is described as "pay:4!".
        val action = when (sequence) {
            null -> action
            else -> "$action:$sequence"
        }
        when (awaitReply) {
            null -> action
            else -> "$action!"
        }
    }

    override val name: String get() = action

    fun requireSequence(): Int {
        return sequence ?: throw MessageException("!sequence", this)
    }

    fun getPending(): Pair<Boolean, Long> {
        // awaitReply 5000 and not replied gives (true, 5000); a null awaitReply gives (false, 0).
        return Pair(awaitReply != null && !replied, awaitReply ?: 0L)
    }

    fun withSequence(sequence: Int?): Message2 {
        return when (sequence) {
            // The same instance is returned when the sequence is unchanged.
            this.sequence -> this
            else -> Message2(module, affiliation, action, sequence, start, flags, connect, awaitReply, replied)
        }
    }

    fun withAwaitReply(awaitReply: Long?): Message2 {
        val fixed = when {
            // A timeout of zero or less means no reply is awaited.
            awaitReply != null && awaitReply <= 0L -> null
            else -> awaitReply
        }
        // A real change makes a copy with replied reset to false; an unchanged value returns this
        // instance.
        return when (fixed) {
            this.awaitReply -> this
            else -> Message2(module, affiliation, action, sequence, start, flags, connect, fixed, false)
        }
    }

    /**
     * Collates this action using relativePriority as seniority.
     */
    fun collate(relativePriority: Int): CollateKey {
        return CollateKey(this, relativePriority)
    }

    /**
     * In case of an await reply, this function sets [replied] to true, invokes [send] with this
     * action and returns the [send] result. If [replied] is already true, this call
     * has been invoked at least once before and does not invoke [send], but returns null instead.
     *
     * If no reply is awaited, [send] is not invoked and null is returned.
     */
    fun <T> sendOnce(send: (Message2) -> T): T? {
        return when {
            (awaitReply != null) && !replied -> {
                // Set before send, so a send that throws still counts as the one reply.
                replied = true
                send(this)
            }
            else -> null
        }
    }

    /** Builds the key of this action, hashed when [ActionResolver.useHashedKeys] is set. */
    fun key(withoutSequence: Boolean = false, withoutAction: Boolean = false): String {
        // withoutAction drops the action only when keys are not hashed.
        val action = if (withoutAction && !ActionResolver.useHashedKeys()) "" else ":$action"
        // With a start context the key is only connect mode plus action; module, affiliation and
        // sequence are left out.
        val base = if (start == null) {
            val sequence = sequence
            when {
                // Only negative (inverse) sequences are appended, as their absolute value: -3
                // gives "...:a:3", while 3 or null gives "...:a".
                withoutSequence || sequence == null || sequence >= 0 ->
                    "$module:$affiliation$action"
                else ->
                    "$module:$affiliation$action:${-sequence}"
            }
        } else {
            "$connect$action"
        }
        // A hashed key is the decimal String.hashCode of the plain key, so different actions can
        // share a key.
        return if (ActionResolver.useHashedKeys()) base.hashCode().toString() else base
    }

    fun matches(qualifiedAction: String): Boolean {
        // Only actions with a start context ever match.
        return (start != null) && (qualified == qualifiedAction)
    }

    override fun describeContents(): Int = 0

    /**
     * Equality and hashCode use module, affiliation and action only, so copies from withSequence
     * or withAwaitReply are equal to this action.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            other !is Message2 -> false
            other === this -> true
            else -> (module == other.module) && (affiliation == other.affiliation) && (action == other.action)
        }
    }

    override fun hashCode(): Int {
        return Objects.hash(module, affiliation, action)
    }

    override fun toString(): String = description

    /** Converts [start] context into a class if it can be represented as such. */
    val startClass: Class<*>?
        get() {
            // A String start is loaded with Class.forName, which throws if no such class exists; a
            // Boolean start yields null.
            return when (start) {
                null -> null
                is Class<*> -> start
                is String -> Class.forName(start)
                else -> null
            }
        }

    /** Writes this action into the specified parcel. See also [Message2.CREATOR]. */
    override fun writeToParcel(out: Parcel, flags: Int) {
        when (start) {
            null -> out.writeInt(0)
            is Boolean -> {
                out.writeInt(1)
                out.writeInt(if (start) 1 else 0)
            }
            is Class<*> -> {
                out.writeInt(2)
                out.writeString(start.canonicalName)
            }
            else -> {
                out.writeInt(3)
                out.writeString(start.toString())
            }
        }
        out.writeString(module)
        // Enums travel as ordinals, so both processes need the same Affiliation and ConnectMode
        // order.
        out.writeInt(affiliation.ordinal)
        out.writeString(action)
        // Int.MIN_VALUE encodes a null sequence, so that exact value reads back as null.
        out.writeInt(sequence ?: Int.MIN_VALUE)
        out.writeInt(this.flags)
        out.writeInt(connect.ordinal)
        // Long.MIN_VALUE encodes a null awaitReply, mirroring the sequence encoding.
        out.writeLong(awaitReply ?: Long.MIN_VALUE)
        out.writeInt(if (replied) 1 else 0)
    }

    /**
     * Creates an action from the specified parcel. Must read back what has
     * been written in [writeToParcel].
     */
    companion object CREATOR : Parcelable.Creator<Message2> {
        override fun createFromParcel(parcel: Parcel): Message2 {
            // The tag picks the start type; tags 2 and 3 both come back as a String, so a Class
            // start returns as its canonical name and a Boolean stays a Boolean.
            val start = when (parcel.readInt()) {
                0 -> null
                1 -> parcel.readInt() == 1
                else -> parcel.readString()
            }
            val module = parcel.readString()!!
            val affiliation = Affiliation.values()[parcel.readInt()]
            val action = parcel.readString()!!
            val sequence = parcel.readInt()
            val flags = parcel.readInt()
            val connect = ConnectMode.values()[parcel.readInt()]
            val awaitReplyInt = parcel.readLong()
            val replied = parcel.readInt() == 1
            return Message2(module, affiliation, action, if (sequence == Int.MIN_VALUE) null else sequence, start, flags, connect, if (awaitReplyInt == Long.MIN_VALUE) null else awaitReplyInt, replied)
        }

        override fun newArray(size: Int): Array<Message2?> {
            return arrayOfNulls(size)
        }
    }

}
