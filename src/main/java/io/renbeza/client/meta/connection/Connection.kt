package io.renbeza.client.meta.connection

/** The connection (connector) of a client to the Renbeza app. */
internal typealias Connection = io.renbeza.client.meta.bundle.ClientComponents
