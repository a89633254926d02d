package io.renbeza.client.meta.activity

import android.os.PersistableBundle
import io.renbeza.client.meta.bundle3.BundleKey
import io.renbeza.client.meta.bundle3.ModuleIndex
import io.renbeza.client.meta.model.keys.header.HeaderKeys

/**
 * Where a message carries its request record: the record bundle sits in the payload
 * ([BundleResponse.bundleKey]) under [Response.REQUEST_ID] and is laid out as the codec writes a
 * MessageRecord (bundle3 write/readTransaction): [HeaderKeys] for the record, [ChunkKeys] for
 * its chunk.
 */
internal object BundleCodec {

    /**
     * The message sets of the protocol by module: the channel's requests (0), the transaction
     * messages (10) and the config messages (20). [ModuleIndex.lookup] gives the messages a bundle
     * key of the envelope can belong to: every message, for the envelope's keys.
     */
    val READER: ModuleIndex = object : ModuleIndex {

        private val sets: Map<Int, MessageSet> = listOf<MessageSet>(RequestMessages, ResponseMessages, PageSettings).associateBy { it.moduleId }

        override val version = BundleResponse.VERSION

        override val count: Int
            get() = sets.values.sumOf { it.messageIds.size }

        override fun get(module: Int): MessageSet? = sets[module]

        override fun lookup(key: BundleKey<PersistableBundle>): Set<String>? =
            if (key in BundleResponse.keySet) sets.values.flatMap { it.messageIds }.map { it.formatted }.toSet() else null

        override val moduleIds: Set<Int>
            get() = sets.keys

        override fun toString() = "$version: $moduleIds"
    }

    object Response {

        val REQUEST_ID = TypedKeyFactory.createIntKey(100, null, PersistableBundle::class.java)

        object RequestIdKeys {
            val ORIGIN = HeaderKeys.entity
            val ID = HeaderKeys.messageId
            val REQUEST_UUID = HeaderKeys.uuid
            val REFERENCE = HeaderKeys.identifier
            val CREATED = HeaderKeys.requestCode
            val EXPIRY = HeaderKeys.created
            val ATTEMPT = HeaderKeys.retry
            val VOLUME = HeaderKeys.compatibility
            val CHUNK = HeaderKeys.chunk
        }
    }

    object Record {

        object ChunkKeys {
            val INDEX = io.renbeza.client.meta.activity.ChunkKeys.chunk
            val COUNT = io.renbeza.client.meta.activity.ChunkKeys.start
            val TOTAL = io.renbeza.client.meta.activity.ChunkKeys.end
            val COMPLETE = io.renbeza.client.meta.activity.ChunkKeys.last
            val TRUNCATED = io.renbeza.client.meta.activity.ChunkKeys.capped
            val ACTIVE = io.renbeza.client.meta.activity.ChunkKeys.increasing
            val COMPLETENESS = io.renbeza.client.meta.activity.ChunkKeys.mode
        }
    }
}
