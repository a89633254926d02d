package io.renbeza.client.meta.request

import io.renbeza.client.meta.bundle3.ExecutionStat
import io.renbeza.client.meta.bundle3.MessagePolicy
import io.renbeza.client.meta.bundle3.ProtocolVersion

/**
 * Factory of [ExecutionStat] instances.
 */
object RequestFactory {

    /**
     * Version defaults to 1 and protocols to null.
     */
    fun createRequest(version: Int = 1, name: String, options: MessagePolicy, protocols: Set<ProtocolVersion>? = null): ExecutionStat {
        return DefaultMessenger(version, name, options, protocols)
    }

}
