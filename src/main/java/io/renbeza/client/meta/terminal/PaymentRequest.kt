package io.renbeza.client.meta.terminal

import io.renbeza.client.domain.AcquirerAid
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.TransactionCvm
import io.renbeza.client.domain.TransactionType

/**
 * The application the payment app selected on the card for a transaction: the AID with the
 * terminal's policy for it, the transaction type and CVM, the scheme and the card's label.
 */
internal class PaymentRequest(
    val aid: Aid,
    val configured: AcquirerAid,
    val cvm: TransactionCvm,
    val type: TransactionType,
    val scheme: Scheme?,
    val label: String?,
) {
    override fun toString(): String = "PaymentRequest(${aid.aid}, $type, $cvm, $scheme)"
}
