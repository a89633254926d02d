/*
 * Describes a decoded or outgoing message: its id, protocol, sequence, status flags and the
 * per-key persistable bundles it carries.
 */
package io.renbeza.client.meta.bundle3

import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.meta.util.Named

interface Envelope : Named {

    companion object {
        /**
         * Status bits, combined with bitwise or; FLAG_NONE means no problem was recorded.
         */
        const val FLAG_NONE = 0
        const val FLAG_NO_REPLY_TO = 1 shl 0
        const val FLAG_NO_DESCRIPTOR = 1 shl 1
        const val FLAG_MISSING_DATA = 1 shl 2
        const val FLAG_NO_DATA = 1 shl 3
        const val FLAG_PARSE_ERROR = 1 shl 4
    }

    val id: MessageId

    val posData: PersistableBundle?

    override val name: String

    val error: Boolean

    /**
     * A message counts as a response exactly when its sequence tag is marked as a reply.
     */
    fun isResponse(): Boolean {
        return sequence.isReply
    }

    val replyTo: Messenger?

    val protocol: ProtocolVersion

    val requestId: MessageRecord?

    val tag: String?

    val label: String?

    val sequence: SequenceTag

    val status: Int

    val settings: MessageOptions

    val payload: PersistableBundle

    fun getBundle(key: BundleKey<PersistableBundle>): PersistableBundle?

    fun <T> getSubValue(key: BundleKey<PersistableBundle>, subKey: BundleKey<T>): T?

}
