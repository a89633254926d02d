/*
 * Chooses the message id for an action's arguments under a given protocol version.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.ProtocolVersion

internal interface ProtocolSelector {
    fun selectProtocol(info: ActionArguments<*>, protocol: ProtocolVersion): MessageId
}
