/*
 * Creates the log holder for a client, always returning a new ClientLogOutput wrapping it.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.logging.LogHolder

internal fun create(
    client: RenbezaClient
): LogHolder {
    return ClientLogOutput(client)
}
