package io.renbeza.client.domain

/**
 * An acquirer, with the store and terminal IDs used by it.
 */
interface Acquirer {

    /** The ID of this acquirer. */
    val id: String?

    /** The ID of the store that is used by the acquirer. */
    val acquirerStoreId: String?

    /** The ID of the terminal that is used by the acquirer. */
    val acquirerTerminalId: String?

    /** The payment processor of this acquirer. */
    val processor: PaymentProcessor

    /**
     * Separate from id; this interface sets no rule linking the two.
     */
    val name: String

}
