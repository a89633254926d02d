/*
 * Supplies the concrete pieces BaseMessenger leaves open, always with format 1: the BundleResponse
 * key set, the BundleCodec reader, and PendingRequest as the envelope built for decoded messages,
 * new outgoing messages and replies. Each envelope gets its status recomputed by checkStatus and
 * its options looked up per message id.
 */
package io.renbeza.client.meta.request

import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.meta.activity.BundleCodec
import io.renbeza.client.meta.activity.BundleResponse
import io.renbeza.client.meta.activity.BundleResponse.BundleKeys
import io.renbeza.client.meta.bundle3.BundleKey
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.bundle3.KeyedBundles
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.MessageOptions
import io.renbeza.client.meta.bundle3.MessagePolicy
import io.renbeza.client.meta.bundle3.ModuleIndex
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.bundle3.SequenceTag

class DefaultMessenger(
    version: Int = 1,
    name: String,
    options: MessagePolicy,
    protocols: Set<ProtocolVersion>? = null
) : BaseMessenger(1, version, name, options, protocols) {

    /**
     * Fallback used when the policy has no options for a message id; it copies only the verbose
     * setting.
     */
    private val defaultSettings = MessageOptions(verbose = options.isVerbose)

    private fun settingsFor(messageId: MessageId): MessageOptions {
        return options.optionsFor(messageId) ?: defaultSettings
    }

    override fun getKeys(protocol: ProtocolVersion): KeyedBundles? {
        return when {
            // Selected by format, whereas getCodec below selects by version.
            protocol.format >= 1 -> BundleResponse
            else -> null
        }
    }

    override fun newEnvelope(id: MessageId, protocol: ProtocolVersion, sequence: SequenceTag, statusCode: Int, data: Map<BundleKey<PersistableBundle>, PersistableBundle>?, remote: Messenger?, tag: String?): BundleResponse {
        // The passed status is merged with checkStatus, and the envelope name is "remote" whenever
        // a reply messenger is present.
        return PendingRequest(checkStatus(protocol, data, statusCode), protocol, if (remote == null) name else "remote", tag, id, sequence, settingsFor(id), data, remote)
    }

    override fun newEnvelopeWithData(id: MessageId, data: Map<BundleKey<PersistableBundle>, PersistableBundle>?, protocol: ProtocolVersion, tag: String?): BundleResponse {
        // Each call takes the next number from the shared counter, so the first outgoing sequence
        // is 1.
        return PendingRequest(checkStatus(protocol, data), protocol, name, tag, id, SequenceTag(sequenceCounter.incrementAndGet(), false), settingsFor(id), data, null)
    }

    override fun newReply(message: Envelope, reply: Map<BundleKey<PersistableBundle>, PersistableBundle>?, protocol: ProtocolVersion, tag: String?): BundleResponse {
        // A reply reuses the request's id and sequence number and only sets isReply, which
        // writeSequence then sends as the negated number.
        return PendingRequest(checkStatus(protocol, reply), protocol, name, tag, message.id, message.sequence.copy(isReply = true), settingsFor(message.id), reply, null)
    }

    override fun getCodec(protocol: ProtocolVersion): ModuleIndex? {
        return when {
            protocol.version >= 1 -> BundleCodec.READER
            else -> null
        }
    }

    /**
     * Lists the three BundleKeys entries with what the reader codec returns for each.
     */
    override fun dump(): String {
        return this.toString() +
            "\n - " + BundleKeys.bundleKey + " = " + BundleCodec.READER.lookup(BundleKeys.bundleKey) +
            "\n - " + BundleKeys.stateKey + " = " + BundleCodec.READER.lookup(BundleKeys.stateKey) +
            "\n - " + BundleKeys.failureKey + " = " + BundleCodec.READER.lookup(BundleKeys.failureKey)
    }
}
