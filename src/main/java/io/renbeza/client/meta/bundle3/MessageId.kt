package io.renbeza.client.meta.bundle3

import io.renbeza.client.meta.activity.MessageIdParser

/**
 * Identifies a message by its identifier and module.
 */
data class MessageId(val identifier: Int, val module: Int) {

    /**
     * Formatted on first access and then cached. Mode NONE does no locking, so the first access
     * should come from a single thread.
     */
    val formatted: String by lazy(LazyThreadSafetyMode.NONE) { MessageIdParser.format(this) }

    override fun toString(): String = formatted

    /** The id as sent in Message.what (see [pack]). */
    val id: Int
        get() = pack()
}
