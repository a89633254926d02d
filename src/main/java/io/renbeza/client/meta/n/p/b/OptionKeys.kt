package io.renbeza.client.meta.n.p.b

import io.renbeza.client.meta.protocol.keys.headers.HeaderKeys

/**
 * The payment options read back from a request bundle: the same keys TransactionMarshaller writes
 * them under in the header.
 */
internal object OptionKeys {
    val locale = HeaderKeys.LANGUAGE
    val amountIsoCodes = HeaderKeys.AMOUNT_ISO_CODES
    val cardSelection = HeaderKeys.CARD_SELECTION
    val batchType = HeaderKeys.BATCH_TYPE
}
