package io.renbeza.client.meta.action

import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import io.renbeza.client.meta.logging.LevelDefaults
import java.lang.reflect.Method

/**
 * Exception for a failed action, thrown locally or received from a remote process.
 */
class MessageException constructor(
    /**
     * The message to return to the caller.
     */
    message: String?,
    /**
     * The action that resulted in this exception, if known.
     */
    val action: Message2? = null,
    /** The name of the method that threw this exception. */
    val method: String? = null,
    /** Can be null even in case of remote. */
    cause: Throwable? = null,
    /** True if thrown remotely. */
    val isRemote: Boolean,
    /** True if associated action has been sent in the background. */
    val isBackgrounded: Boolean = false,
    /** True if associated action has died due to a remote service disconnect. */
    val connectionDied: Boolean? = null,
    /** The log level to use when this exception is thrown. */
    override val logLevel: Int?
) : RuntimeException(message, cause), LevelDefaults, Parcelable {

    /**
     * Local constructor: isRemote is always false and only the Method's name is kept.
     */
    constructor(
        message: String?,
        action: Message2? = null,
        method: Method? = null,
        backgrounded: Boolean = false,
        connectionDied: Boolean? = null,
        cause: Throwable? = null,
        logLevel: Int? = null
    ) : this(message, action, method?.name, cause, false, backgrounded, connectionDied, logLevel)

    fun requireAction(): Message2 {
        return action ?: error("!action: $this")
    }

    override fun toString(): String {
        val text = when (action) {
            null -> message.toString()
            else -> when (isRemote) {
                // Remote failures are prefixed with the process info of their action.
                true -> "${action.processInfo}: ${message}: $action"
                else -> "${message}: $action"
            }
        }
        return when (isBackgrounded) {
            true -> "$text (backgrounded)"
            else -> text
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(message)
        // A typed object write keeps a null action; it must be read back in this same order.
        out.writeTypedObject(action, flags)
        out.writeString(method)
        out.writeInt(if (isBackgrounded) 1 else 0)
        // connectionDied is tri-state: 1 is true, 0 is false, Int.MIN_VALUE is null.
        out.writeInt(connectionDied?.let { if (it) 1 else 0 } ?: Int.MIN_VALUE)

        // cause
        out.writeString(cause?.javaClass?.name)
        // Only the cause's class name and message cross the parcel; its stack trace and real type
        // are lost.
        out.writeString(cause?.message)
    }

    companion object CREATOR : Parcelable.Creator<MessageException> {
        override fun createFromParcel(parcel: Parcel): MessageException {
            val destMessage = parcel.readString()
            val destAction = parcel.readTypedObject(Message2.CREATOR)
            val destMethod = parcel.readString()
            val destBackgrounded = parcel.readInt() == 1
            val connectionDied = parcel.readInt().let {
                if (it == Int.MIN_VALUE) null else it == 1
            }

            // cause
            val causeType = parcel.readString()
            val causeMessage = parcel.readString()
            // The received cause becomes a RemoteException with text "type: message".
            val cause = when (causeType) {
                null -> null
                else -> RemoteException("$causeType: $causeMessage")
            }
            // The cause message is folded in only when no cause type was sent: "failed" plus
            // "timeout" gives "failed - timeout".
            val message = when {
                cause != null || causeMessage.isNullOrBlank() -> destMessage
                else -> "$destMessage - $causeMessage"
            }
            // logLevel is not parcelled, so received exceptions always get a null level and are
            // marked remote.
            return MessageException(
                message, destAction, destMethod, cause,
                isRemote = true,
                isBackgrounded = destBackgrounded,
                connectionDied = connectionDied, logLevel = null
            )
        }

        override fun newArray(size: Int): Array<MessageException?> {
            return arrayOfNulls(size)
        }
    }
}
