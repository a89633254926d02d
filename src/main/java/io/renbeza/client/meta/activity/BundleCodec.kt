package io.renbeza.client.meta.activity

import android.os.PersistableBundle
import io.renbeza.client.meta.model.keys.header.HeaderKeys

/**
 * Where a message carries its request record: the record bundle sits in the payload
 * ([BundleResponse.bundleKey]) under [Response.REQUEST_ID] and is laid out as the codec writes a
 * MessageRecord (bundle3 write/readTransaction): [HeaderKeys] for the record, [ChunkKeys] for
 * its chunk.
 */
internal object BundleCodec {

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
