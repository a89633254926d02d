package io.renbeza.client.meta.dispatch

import java.util.Locale

/**
 * A runtime exception with a type, an optional callback ID and an optional detailed code.
 *
 * @property type The exception type, in lower case.
 * @property callbackId The callback ID, or null.
 */
open class ClientException(
        type: String,
        val callbackId: Int?,
        message: String?,
        val detailedCode : Int? = null,
        cause: Throwable? = null
) : RuntimeException(if (callbackId == null) message else "$message (${CallbackIdRules.nameOf(callbackId)})", cause) {

    /**
     * ROOT locale keeps the lower-cased type the same on every device locale.
     */
    val type: String = type.toLowerCase(Locale.ROOT)

    companion object {
        const val serialVersionUID = 1L
    }

    /**
     * Falls back to the default form when there is no message.
     */
    override fun toString() =
            "$type: ${message ?: super.toString()}"

}
