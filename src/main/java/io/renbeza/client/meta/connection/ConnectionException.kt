package io.renbeza.client.meta.connection

import android.content.ComponentName

/**
 * A failure of the service binding to [component], of the given [kind].
 */
class ConnectionException(message: String, val component: ComponentName?, val kind: ErrorKind) : Exception(message) {

    /** The reason given when the failure was made. */
    val detail: String? get() = message

    /** The kind and reason, with the component's short name when [verbose]. */
    fun describe(verbose: Boolean): String =
        if (verbose && component != null) "$kind: $detail (${component.flattenToShortString()})" else "$kind: $detail"

    /**
     * How the binding failed: the service returned a null binder, its process died, connecting or
     * disconnecting failed, or it could not be used (bind timed out, strategy refused it).
     */
    enum class ErrorKind {
        NULL,
        DIED,
        CONNECT,
        DISCONNECT,
        UNUSABLE,
    }
}
