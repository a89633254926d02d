package io.renbeza.client.meta.bundle

/** The connector a [ClientConnection] belongs to. */
internal typealias ClientConnector = ClientComponents
