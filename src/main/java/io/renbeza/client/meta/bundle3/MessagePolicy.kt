/*
 * Supplies overridable messaging defaults: a timeout of 60000, no protocol version, not verbose,
 * not retryable and no looper. It also maps message ids to MessageOptions, giving each known id a
 * fixed type string and its lenient and verbose flags.
 */
package io.renbeza.client.meta.bundle3

import android.os.Looper
import io.renbeza.client.meta.activity.PageSettings
import io.renbeza.client.meta.activity.RequestMessages
import io.renbeza.client.meta.activity.ResponseMessages
import io.renbeza.client.meta.util.AppOptions

interface MessagePolicy : AppOptions {
    val timeout : Long
        get() = 60000

    val protocolVersion : ProtocolVersion?
        get() = null

    val isVerbose : Boolean
        get() = false

    val isRetryable : Boolean
        get() = false

    val looper : Looper?
        get() = null

    /**
     * An explicit typed = false on the error ids leaves logLevel null and, for ERROR_1100 and
     * error9999, leaves verbose on. Recap and pairing are matched by identifier, and any other id
     * gives null.
     */
    fun optionsFor(messageType: MessageId): MessageOptions? {
        return when(messageType) {
            RequestMessages.REQUEST_30 -> MessageOptions(
                "__2f956a1fc17ee5de44e2ce612faeffad__",
                lenient = true,
                verbose = isVerbose
            )
            RequestMessages.REQUEST_50 -> MessageOptions("__02187f060a826b93f53b30aa0b624fde__", lenient = true, verbose = false)
            PageSettings.ERROR_3100 -> MessageOptions("__dedc340817b1cb17fd78dc4a34ed84af__", typed = false, verbose = false)
            PageSettings.ERROR_1100, ResponseMessages.error9999 -> MessageOptions("__dedc340817b1cb17fd78dc4a34ed84af__", typed = false)
            else -> if (messageType.identifier == RequestMessages.recap.identifier || messageType.identifier == RequestMessages.pairing.identifier) MessageOptions("__1f65cd2bb92e5811210bb1a6916c2e2a__", lenient = true, verbose = false) else null
        }
    }
}
