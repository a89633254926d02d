package io.renbeza.client.meta.bundle3

/**
 * A message ([request]) came with a protocol version that is not the negotiated one, or that the
 * connection does not support.
 */
class ProtocolMismatch(request: Envelope) : MessageException(request, "${request.id}: protocol ${request.protocol}")
