package io.renbeza.client.meta.protocol

import io.renbeza.client.meta.activity.ResponseMessages

/**
 * The transaction replies TransactionMarshaller tells apart: the response module's copies of the
 * shared request ids (100 request id, 110 reference, 150 completion, 200 confirmation), as
 * PageSettings holds them for the config module, and the card read and application selection
 * messages.
 */
internal object MessageIds {
    val requestId = ResponseMessages.DERIVED_100
    val reference = ResponseMessages.DERIVED_110
    val completion = ResponseMessages.DERIVED_150
    val confirmation = ResponseMessages.DERIVED_200
    val cardRead = ResponseMessages.cardData
    val applicationSelected = ResponseMessages.applicationSelected
}
