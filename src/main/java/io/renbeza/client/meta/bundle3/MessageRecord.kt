/*
 * Describes a message by entity, optional message id, uuid and an optional chunk, and never
 * changes once built. Its name and label gain a ":" and the chunk's signed number when a chunk is
 * set. Equality and ordering go by name, hashing by uuid. The with methods return the same
 * instance when nothing would change and a new copy otherwise.
 */
package io.renbeza.client.meta.bundle3

import io.renbeza.client.meta.bundle3.ChunkedList2.Chunk
import io.renbeza.client.meta.util.Named
import java.util.UUID

class MessageRecord(
        val entity: String,
        val messageId: MessageId? = null,
        val uuid: UUID,
        val identifier: String,
        val requestCode: Long? = null,
        val retry: Int? = null,
        val chunk: Chunk? = null,
        val created: Long?,
        val compatibility: Completeness?
): Named, Comparable<MessageRecord> {

    val uuidText by lazy { uuid.toString() }
    /**
     * For example, a chunk with signed number -2 gives "<uuid>:-2".
     */
    override val name by lazy { if (chunk != null) "${uuidText}:${chunk.signedNumber}" else uuidText }
    val label by lazy { if (chunk != null) "$identifier:${chunk.signedNumber}" else identifier }

    override fun compareTo(other: MessageRecord) = compareWith(other)
    fun compareWith(other: MessageRecord) = compareBy(other, true)
    /**
     * With byContent the name strings are compared; otherwise the UUID values are compared.
     */
    fun compareBy(other: MessageRecord, byContent: Boolean) = if (byContent) name.compareTo(other.name) else uuid.compareTo(other.uuid)

    /**
     * A delta of zero or less returns this; a null retry counts as 0, so null plus 2 gives 2.
     */
    fun withDelta(delta: Int) = if (delta <= 0) this else
        MessageRecord(entity, messageId, uuid, identifier, requestCode, (retry ?: 0) + delta, chunk, created, compatibility)

    /**
     * A new chunk resets retry to null.
     */
    fun withChunk(chunk: Chunk?) = if (chunk == this.chunk) this else
        MessageRecord(entity, messageId, uuid, identifier, requestCode, null, chunk, created, compatibility)

    /**
     * A null compatibility keeps the current one.
     */
    fun withCompatibility(compatibility: Completeness?) = if (compatibility == null || compatibility == this.compatibility) this else
        MessageRecord(entity, messageId, uuid, identifier, requestCode, retry, chunk, created, compatibility)

    fun matches(other: Any?, withContent: Boolean) = when {
        other !is MessageRecord -> false
        this === other -> true
        else -> entity == other.entity && messageId == other.messageId && when {
            withContent -> name == other.name
            else -> uuid == other.uuid
        }
    }

    override fun equals(other: Any?) = matches(other, true)
    /**
     * Equal records have equal names, and a uuid's text holds no colon, so their uuids match too
     * and hashing by uuid stays consistent with equals.
     */
    override fun hashCode() = uuid.hashCode()
    override fun toString() = label
}
