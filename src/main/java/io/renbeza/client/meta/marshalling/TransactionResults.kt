package io.renbeza.client.meta.marshalling

/**
 * Message codes of the localized messages the payment app attaches to a failed or a declined
 * transaction; TransactionRequestManager.createFailure maps failures by them.
 */
internal object TransactionResults {

    fun failedMessageCode(): String = "transaction.failed"

    fun declinedMessageCode(): String = "transaction.declined"
}
