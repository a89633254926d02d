package io.renbeza.client.meta.bundle3

/**
 * A failure tied to one protocol message ([request]): a message that cannot be encoded, or a
 * request that timed out ([MessageTimeout]). A message that came in from the other side carries
 * its reply target, so such a failure counts as remote.
 */
open class MessageException(val request: Envelope?, message: String?, cause: Throwable? = null) : RuntimeException(message, cause) {

    val id: MessageId?
        get() = request?.id

    fun isRemote(): Boolean = request?.replyTo != null
}
