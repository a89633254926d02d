package io.renbeza.client.meta.bundle3

/**
 * An exception whose message names the request id and the timeout that was exceeded.
 */
class MessageTimeout(request: Envelope, timeout: Long) : MessageException(request, "${request.id}: __bf45686594fd5bd528c8ebe79333fab0b608bb84fe6348b33bbc6bf0d7802b60__ > $timeout")
