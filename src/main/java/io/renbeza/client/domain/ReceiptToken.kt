package io.renbeza.client.domain

/**
 * A token for later retrieval of a receipt, issued under a card [scheme].
 */
interface ReceiptToken {

    val token: String

    val scheme: Scheme

}
