/*
 * Converts between MessageId and "<module>-<code>" text; parse returns null on any malformed name.
 */
package io.renbeza.client.meta.activity

import io.renbeza.client.meta.bundle3.MessageId

internal object MessageIdParser {
    // Names have the form "<moduleId>-<code>".
    fun parse(name: String): MessageId? = with(name.split("-", limit = 2)) {
        if (this.size != 2) {
            return NONE
        }
        try {
            this[0].toInt() to this[1].toInt()
        } catch (ex: Exception) {
            return NONE
        }
    }.let { (moduleId, messageCode) ->
        MessageId(
            identifier = messageCode,
            module = moduleId,
        )
    }

    fun format(messageId: MessageId) = "${messageId.module}-${messageId.identifier}"

    fun register(module: MessageSet, size: Int) = Unit

    private val NONE = null
}
