/*
 * Represents an acquirer store with a numeric id, an optional processor, an acquirer store id and
 * a defaulted flag. It provides value equality and a short description.
 */
package io.renbeza.client.meta.terminal

import io.renbeza.client.ifNotAvailable
import io.renbeza.client.domain.AcquirerStore
import io.renbeza.client.domain.PaymentProcessor
import java.util.Objects

internal class DefaultAcquirerStore(
    override val id: Long,
    override val processor: PaymentProcessor?,
    acquirerStoreId: String?,
    /** Whether this store is a defaulted one. */
    private val defaulted: Boolean,
) : AcquirerStore {

    /**
     * When no acquirer store id is available, it becomes the numeric id as text. Such a store then
     * counts as a default acquirer store.
     */
    override val acquirerStoreId = acquirerStoreId.ifNotAvailable { "${id}" }

    fun isDefaulted() = defaulted

    override fun equals(other: Any?): Boolean {
        return other is DefaultAcquirerStore && (this === other || id == other.id && defaulted == other.defaulted && processor == other.processor && acquirerStoreId == other.acquirerStoreId)
    }

    override fun hashCode() = Objects.hash(id, processor, acquirerStoreId, defaulted)

    override fun toString(): String {
        // Id 42 with no store id and processor P prints "P:42*". The star marks a store id equal
        // to the id text.
        val description = processor?.let { "$it:$acquirerStoreId" } ?: acquirerStoreId
        return if (isDefaultAcquirerStore()) "$description*" else description
    }

}
