package io.renbeza.client.meta.activity

import io.renbeza.client.meta.protocol.keys.Keys
import io.renbeza.client.meta.remote.keys.Extra

/**
 * Keys of the plain results of the channel's own requests: [DEFAULT] in the state bundle of a
 * reply (the connect reply's value, BundleResponse.readValue), [pingKey] in its payload (the
 * session a heartbeat reply echoes).
 */
internal object KeyNames {

    val DEFAULT = Keys.VALUE

    val pingKey = Extra.session
}
