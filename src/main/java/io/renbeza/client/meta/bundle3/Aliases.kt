package io.renbeza.client.meta.bundle3

/** A message of a channel: the envelope. */
typealias Message = Envelope

/** The origin of a failure: the reason, remote or not. */
typealias MessageOrigin = FailureReason

/** The channel a session's messages go through. */
internal typealias ClientSession = io.renbeza.client.meta.channel.Channel

/** The channel that dispatches the messages it receives (DispatchTask). */
internal typealias Dispatcher = io.renbeza.client.meta.channel.Channel

/** Something that builds the bundles of a message. */
typealias Buildable = MessageBuilder
