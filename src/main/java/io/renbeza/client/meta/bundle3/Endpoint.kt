package io.renbeza.client.meta.bundle3

import android.os.Message
import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.meta.request.RequestFactory
import io.renbeza.client.meta.util.Named

/**
 * Encodes and decodes messages for a set of protocol versions.
 */
interface Endpoint : Named, Iterable<ProtocolVersion> {

    /** The name of this endpoint.  */
    override val name: String

    /** The current protocol version of this endpoint.  */
    val protocol: ProtocolVersion

    /** The options of this endpoint.  */
    val options: MessagePolicy

    /** The protocol versions supported by this endpoint.  */
    val protocols: List<ProtocolVersion>

    /** Returns `true` if the specified protocol is supported by this endpoint.  */
    fun supports(protocol: ProtocolVersion): Boolean

    /** The format for the specified protocol version, by default the current one.  */
    fun getKeys(protocol: ProtocolVersion = this.protocol): KeyedBundles?

    /** Sets the protocol version of this endpoint.  */
    fun setProtocol(protocol: ProtocolVersion)

    /** The version info for the specified protocol version, by default the current one.  */
    fun getCodec(protocol: ProtocolVersion = this.protocol): ModuleIndex?

    /** Decodes the specified message.  */
    fun decode(message: Message): Envelope

    /** Returns a reply to the provided message with the provided data.  */
    fun newReply(message: Envelope, reply: Map<BundleKey<PersistableBundle>, PersistableBundle>?, protocol: ProtocolVersion = message.protocol, tag: String? = message.tag): Envelope

    /** Returns a new message with the provided id and data.  */
    fun newEnvelopeWithData(id: MessageId, data: Map<BundleKey<PersistableBundle>, PersistableBundle>?, protocol: ProtocolVersion = this.protocol, tag: String? = null): Envelope

    /** Encodes the provided message.  */
    fun encode(message: Envelope, from: Messenger?): Message

    fun dump(): String

    /**
     * Iterating an endpoint walks its protocols list in order.
     */
    override fun iterator(): Iterator<ProtocolVersion> = protocols.iterator()

    companion object Factory {
        // Passing null protocols lets createMessenger choose the supported versions. The version
        // defaults to 1.
        fun create(version: Int = 1, name: String, options: MessagePolicy): Endpoint {
            return create(version, name, options, null)
        }

        fun create(version: Int = 1, name: String, options: MessagePolicy, protocols: Set<ProtocolVersion>?): Endpoint {
            // Every factory overload ends here, so all endpoints are created by RequestFactory.
            return RequestFactory.createMessenger(version, name, options, protocols)
        }

        fun create(version: Int = 1, name: String, protocols: Collection<Int>, options: MessagePolicy): Endpoint {
            // Each int is wrapped as a ProtocolVersion and collected into a set, so equal versions
            // appear only once.
            return create(version, name, options, protocols.map { ProtocolVersion(it) }.toSet())
        }
    }
}
