package io.renbeza.client.meta.format

import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.logging.LogHolder
import io.renbeza.client.meta.logging.Logger2

/** The log of [client], read from the client at each use. */
internal class ClientLogOutput(private val client: RenbezaClient) : LogHolder {

    override val log: Logger2 get() = client.log

    override fun toString() = "ClientLogOutput[$client]"
}
