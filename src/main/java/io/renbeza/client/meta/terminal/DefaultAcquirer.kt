/*
 * Holds an acquirer's processor, terminal id, store id, name and id, with value equality and a
 * compact text form.
 */
package io.renbeza.client.meta.terminal

import io.renbeza.client.nullIfNotAvailable
import io.renbeza.client.domain.Acquirer
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.meta.util.formatDefault

class DefaultAcquirer(
    override val processor: PaymentProcessor,
    name: String?,
    override val acquirerTerminalId: String?,
    override val acquirerStoreId: String?,
    override val id: String?,
) : Acquirer {

    /** The acquirer name. Defaults to the payment processor name. */
    override val name: String

    init {
        // A null name falls back to the processor's name, so name is never null.
        this.name = name ?: processor.name
    }

    override fun equals(other: Any?): Boolean {
        return other is DefaultAcquirer && (this === other || processor == other.processor && acquirerTerminalId == other.acquirerTerminalId && acquirerStoreId == other.acquirerStoreId && name == other.name && id == other.id)
    }

    /**
     * Hashes only the processor, which equal objects always share, so the hash stays consistent
     * with equals.
     */
    override fun hashCode(): Int {
        return processor.hashCode()
    }

    override fun toString(): String {
        val terminalId = acquirerTerminalId.nullIfNotAvailable()
        val storeId = acquirerStoreId.nullIfNotAvailable()

        // The name is listed only when it differs from the processor name; the flag passed to
        // formatDefault is true when either id is unavailable.
        val details = arrayOf(
            processor,
            terminalId,
            storeId,
            if (name == processor.name) null else name
        )

        return formatDefault(details, terminalId == null || storeId == null)
    }

}
