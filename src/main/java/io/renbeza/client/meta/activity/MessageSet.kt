/*
 * A module's id and message ids; iteration walks messageIds.
 */
package io.renbeza.client.meta.activity

import io.renbeza.client.meta.bundle3.MessageId

interface MessageSet : Iterable<MessageId> {

    override fun iterator() = messageIds.iterator()

    val moduleId: Int

    val messageIds: Set<MessageId>
}
