/*
 * Wraps the header fields and keyed bundles of a received request and serves them through the
 * Envelope and BundleResponse views. Nested values are read from the data map through getBundle
 * and getSubValue. The request id record is decoded from the response bundle on first access and
 * then reused, and so is the verbose description. Equality and hashing use only id, sequence and
 * protocol.
 */
package io.renbeza.client.meta.request

import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.meta.activity.BundleCodec
import io.renbeza.client.meta.activity.BundleResponse
import io.renbeza.client.meta.bundle3.BundleKey
import io.renbeza.client.meta.bundle3.ChunkedList2
import io.renbeza.client.meta.bundle3.Completeness
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.MessageOptions
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.bundle3.SequenceTag
import io.renbeza.client.meta.bundle3.VolumeSize
import io.renbeza.client.meta.bundle3.getValue
import io.renbeza.client.meta.bundle3.fromInt
import io.renbeza.client.meta.logging.LevelDefaults
import io.renbeza.client.meta.util.formatDefault
import java.util.Objects
import java.util.UUID

/**
 * Describes a pending and received request.
 *
 * @param id The id of the message.
 * @param sequence The sequence tag.
 * @param protocol The protocol version.
 * @param option The options.
 * @param data The raw data.
 * @param replyTo The reply messenger.
 */
class PendingRequest(
        override val status: Int,
        override val protocol: ProtocolVersion,
        override val name: String,
        override val tag: String?,
        override val id:       MessageId,
        override val sequence: SequenceTag,
        private val option: MessageOptions,
        private val data:   Map<BundleKey<PersistableBundle>, PersistableBundle>?,
        override val replyTo: Messenger? = null
) : Envelope, LevelDefaults, BundleResponse {

    override val settings get() = option

    /**
     * Runs without locking, so concurrent first reads are not coordinated. A missing uuid or
     * reference, or any exception while decoding, leaves the record null.
     */
    private val requestIdLazy = lazy(LazyThreadSafetyMode.NONE) {
        var record: MessageRecord? = null
        val bundle = getSubValue(BundleResponse.bundleKey, BundleCodec.Response.REQUEST_ID)
        if (bundle != null) {
            try {
                val keys = BundleCodec.Response.RequestIdKeys
                val origin = bundle.getValue(keys.ORIGIN) ?: "pos"
                val messageId = bundle.getValue(keys.ID)?.fromInt()
                val uuid = bundle.getValue(keys.REQUEST_UUID)
                // Because the reference falls back to the uuid string, REQUEST_UUID alone is
                // enough to build a record.
                val reference = bundle.getValue(keys.REFERENCE) ?: uuid
                val created = bundle.getValue(keys.CREATED)
                val expiry = bundle.getValue(keys.EXPIRY)
                val attempt = bundle.getValue(keys.ATTEMPT)
                val volume = bundle.getValue(keys.VOLUME)?.let { Completeness.valueOf(it) }
                if (uuid != null && reference != null) {
                    // UUID.fromString throws on malformed text, and the surrounding catch turns
                    // that into a null record.
                    val requestUuid = UUID.fromString(uuid)
                    val chunkBundle = bundle.getValue(keys.CHUNK)
                    val chunkKeys = BundleCodec.Record.ChunkKeys
                    val index = chunkBundle?.getValue(chunkKeys.INDEX)
                    // A chunk is built only when the CHUNK bundle carries an INDEX; otherwise the
                    // record has no chunk.
                    val chunk = if (chunkBundle != null && index != null) {
                        val count = chunkBundle.getValue(chunkKeys.COUNT) ?: 0
                        val total = chunkBundle.getValue(chunkKeys.TOTAL)
                        // When COMPLETE is absent, it is derived from the counts: count 3 with
                        // total 3 gives true, count 2 with total 3 gives false, and no total gives
                        // false.
                        val complete = chunkBundle.getValue(chunkKeys.COMPLETE) ?: (total != null && count >= total)
                        val truncated = chunkBundle.getValue(chunkKeys.TRUNCATED) ?: false
                        // When absent, TRUNCATED defaults to false and ACTIVE defaults to true.
                        val active = chunkBundle.getValue(chunkKeys.ACTIVE) ?: true
                        // The value is an ordinal into VolumeSize. An out-of-range index yields
                        // null instead of failing the whole record.
                        val completeness = chunkBundle.getValue(chunkKeys.COMPLETENESS)?.let {
                            try {
                                VolumeSize.values()[it]
                            } catch (e: Exception) {
                                null
                            }
                        }
                        ChunkedList2.Chunk(index, count, total, truncated, complete, completeness, active)
                    } else {
                        null
                    }
                    record = MessageRecord(origin, messageId, requestUuid, reference, created, attempt, chunk, expiry, volume)
                }
            } catch (e: Exception) {
                // Malformed request id data yields no record.
            }
        }
        record
    }
    /**
     * Decoding happens on the first read, and later reads return that same result.
     */
    override val requestId: MessageRecord? get() = requestIdLazy.value

    /**
     * The cached [describeVerbose] description.
     */
    private val descriptionLazy = lazy(LazyThreadSafetyMode.NONE) { describeOf(this) }

    /**
     * Returns the cached description.
     */
    val describeBriefValue: String get() = descriptionLazy.value

    /**
     * Returns a verbose description of this instance.
     */
    fun describeVerbose(): String {
        // Reading requestId and its retry forces the lazy decoding. The raw data map is included
        // only when option.verbose is set.
        return formatDefault(this, *arrayOf(id, sequence, protocol, tag, requestId, requestId?.retry, if (option.verbose) data else null))
    }

    override fun getBundle(key: BundleKey<PersistableBundle>): PersistableBundle? {
        return data?.get(key)
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun <T> getSubValue(key: BundleKey<PersistableBundle>, subKey: BundleKey<T>): T? {
        // The deprecated untyped get is followed by an unchecked cast, so a value of the wrong
        // type is not caught here but only where the caller uses it as T.
        return getBundle(key)?.get(subKey.key) as T?
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PendingRequest) return false
        // Status, name, tag, options, data and replyTo are ignored, which keeps this consistent
        // with hashCode.
        return id == other.id && protocol == other.protocol && sequence == other.sequence
    }

    override fun hashCode(): Int {
        return Objects.hash(id, sequence, protocol)
    }

    override fun toString(): String {
        // In verbose mode the text is rebuilt on every call; otherwise the first computed string
        // is reused.
        return if (option.verbose) describeVerbose() else describeBriefValue
    }

    companion object {

        @JvmStatic
        fun describeOf(a: PendingRequest): String {
            return a.describeVerbose()
        }

    }

}
