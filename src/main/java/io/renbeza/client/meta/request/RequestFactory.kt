/*
 * Builds an Endpoint by passing the version (default 1), the name, the policy and an optional
 * protocol set straight to DefaultMessenger.
 */
package io.renbeza.client.meta.request

import io.renbeza.client.meta.bundle3.Endpoint
import io.renbeza.client.meta.bundle3.MessagePolicy
import io.renbeza.client.meta.bundle3.ProtocolVersion

/**
 * Factory of [Endpoint] instances.
 */
object RequestFactory {

    fun createMessenger(version: Int = 1, name: String, options: MessagePolicy, protocols: Set<ProtocolVersion>? = null): Endpoint {
        return DefaultMessenger(version, name, options, protocols)
    }

}
