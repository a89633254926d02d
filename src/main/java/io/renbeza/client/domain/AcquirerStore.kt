package io.renbeza.client.domain

/**
 * A store at an acquirer.
 */
interface AcquirerStore {

    /** The registered store ID. */
    val id: Long

    /** The ID of the store that is used by the acquirer. */
    val acquirerStoreId: String

    /** The payment processor of this store. */
    val processor: PaymentProcessor?

}
