/*
 * Converts between Android Message objects and Envelope instances. decode reads the reply
 * messenger, the protocol from arg1, the sequence from arg2 and one bundle per key of the
 * protocol's key set, turning each problem into status flags rather than exceptions; subclasses
 * then build the envelope in newEnvelope. encode writes the same fields in reverse and fails only
 * when the protocol has no key set. The current protocol is shared state: it starts from the
 * options or from the given version and format, and setProtocol only accepts members of the
 * supported list.
 */
package io.renbeza.client.meta.request

import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.PersistableBundle
import android.util.Log
import io.renbeza.client.meta.bundle3.BundleKey
import io.renbeza.client.meta.bundle3.Endpoint
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.bundle3.MessageException
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.MessagePolicy
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.bundle3.SequenceTag
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.formatDefault
import java.util.concurrent.atomic.AtomicInteger

abstract class BaseMessenger(
    format: Int, version: Int,
    override val name: String,
    final override val options: MessagePolicy,
    protocols: Set<ProtocolVersion>? = null
) : Endpoint {

    protected val log: Logger2 = options.log + "msg"

    protected val sequenceCounter = AtomicInteger(0)

    final override var protocol: ProtocolVersion = options.protocolVersion ?: ProtocolVersion(version, format)
        private set

    /**
     * Sorted ascending, so first() is the first supported version in that order; with no set
     * given, the list holds only the starting protocol.
     */
    final override val protocols: List<ProtocolVersion> = protocols?.toList()?.sorted() ?: listOf(protocol)

    /**
     * If the starting protocol is not in the supported list, it is replaced by the first entry of
     * the sorted list.
     */
    init {
        if (!this.protocols.contains(protocol)) {
            setProtocol(this.protocols.first())
        }
    }

    protected abstract fun newEnvelope(id: MessageId, protocol: ProtocolVersion, sequence: SequenceTag, statusCode: Int, data: Map<BundleKey<PersistableBundle>, PersistableBundle>?, remote: Messenger?, tag: String? = null): Envelope

    /**
     * A primary bundle that is absent or empty sets FLAG_MISSING_DATA, and a null map also sets
     * FLAG_NO_DATA; with no key set and null data the result is 2 or 8 = 10. Bits already present
     * in code are kept.
     */
    protected fun checkStatus(protocol: ProtocolVersion, data: Map<BundleKey<PersistableBundle>, PersistableBundle>?, code: Int = 0): Int {
        var g = code

        val keys = getKeys(protocol)
        if (keys != null) {
            if (data?.get(keys.primaryKey)
                    ?.isEmpty() != false
            )
                g = g or Envelope.FLAG_MISSING_DATA
        } else
            g = g or Envelope.FLAG_NO_DESCRIPTOR

        if (data == null)
            g = g or Envelope.FLAG_NO_DATA

        return g
    }

    override fun decode(message: Message): Envelope {
        var status = 0
        val remote = message.replyTo
        // A missing replyTo is logged and flagged, but decoding continues.
        if (remote == null) {
            log.log(Log.ERROR, "__a4d6fe8b2432ac6e000d846750b037a7a1fc12629555b1f70df872bc28c937bf__%s__1b98ce22e8b882a24b047a8c7358d911__%s", message, this)
            status = status or Envelope.FLAG_NO_REPLY_TO
        }

        val protocol = readProtocol(message)
        val data = LinkedHashMap<BundleKey<PersistableBundle>, PersistableBundle>()

        val keys = getKeys(protocol)
        if (keys != null) {
            // A failing key is logged and flagged, and the remaining keys are still read; empty
            // bundles are dropped rather than stored.
            for (key in keys) {
                try {
                    readBundle(message, key.key)
                        ?.takeIf { !it.isEmpty }
                        ?.let { data[key] = it }
                } catch (e: Exception) {
                    log.log(Log.ERROR, e, "__53de0caab45b43306c55fa11159486756410488d84bf15787acde0b4797366df__%s__1b98ce22e8b882a24b047a8c7358d911__%s", key, message)
                    status = status or Envelope.FLAG_PARSE_ERROR
                }
            }

            if (data[keys.primaryKey] == null)
                status = status or Envelope.FLAG_MISSING_DATA
        } else {
            log.log(Log.ERROR, "__74bae73ad6c4e89900437f7abdee8afb05f3a63b09a9d62e89c891d272bf1147__%s__1b98ce22e8b882a24b047a8c7358d911__%s", protocol, message)
            status = status or Envelope.FLAG_NO_DESCRIPTOR
        }

        // data is never null here, so FLAG_NO_DATA is never set on this path.
        return newEnvelope(readId(message), protocol, readSequence(message), status, data, remote)
    }

    override fun encode(message: Envelope, from: Messenger?): Message {
        // The Message comes from the platform's shared pool and is handed to the caller.
        val remote = Message.obtain()
        writeId(remote, message.id)
        writeProtocol(remote, message.protocol)
        writeSequence(remote, message.sequence)
        remote.replyTo = from

        val keys = getKeys(message.protocol)
        if (keys != null) {
            for (key in keys) {
                // Keys whose bundle is null or empty are left out of the message data.
                writeBundle(remote, key.key, message.getBundle(key))
            }
        } else {
            throw MessageException(message, "!${message.protocol}")
        }

        return remote
    }

    protected fun readBundle(message: Message, key: String): PersistableBundle? {
        // peekData avoids creating an empty data bundle just to read from it, and the class loader
        // is set before getParcelable reads the value. Non-bundle or empty values give null.
        if (message.peekData() != null) {
            message.data.apply { classLoader = BaseMessenger::class.java.classLoader }.run {
                getParcelable<Parcelable>(key)?.takeIf { it is PersistableBundle && it.size() > 0 }
            }?.let { return it as PersistableBundle }
        }
        return null
    }

    /**
     * Returns true only when a non-empty bundle was stored under key.
     */
    protected fun writeBundle(message: Message, key: String, chunk: PersistableBundle?): Boolean {
        return if (chunk != null && !chunk.isEmpty) {
            message.data.putParcelable(key, chunk)
            true
        } else {
            false
        }
    }

    final override fun supports(protocol: ProtocolVersion): Boolean = protocols.contains(protocol)

    /**
     * Unsupported versions are ignored silently, leaving the current protocol unchanged.
     */
    final override fun setProtocol(protocol: ProtocolVersion) {
        if (supports(protocol))
            this.protocol = protocol
    }

    override fun toString(): String {
        return formatDefault(this, protocol, options)
    }
}
