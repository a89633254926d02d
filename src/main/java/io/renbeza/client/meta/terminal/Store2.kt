package io.renbeza.client.meta.terminal

import io.renbeza.client.domain.AcquirerStore
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Store
import java.util.Objects
import java.util.TimeZone

/**
 * The store as the Renbeza app reports it in the capabilities and with transactions and receipts.
 */
class Store2(
    override val id: Long,
    override val name: String?,
    override val acquirerStores: List<AcquirerStore>,
    val publicId: String,
    countryCode: String,
    val language: String,
    val currency: String,
    timeZoneId: String,
    val accountId: String?,
    val merchantId: String?,
    val customerReferenceOption: String?,
    val pushEnabled: Boolean,
) : AcquirerTerminalBase() {

    override val country: Country = Country.Countries[countryCode] ?: throw IllegalArgumentException("country !~ $countryCode")

    override val timeZone: TimeZone? = TimeZone.getTimeZone(timeZoneId)

    override fun hashCode() = Objects.hash(id, publicId)

    override fun equals(other: Any?) = other is Store2 && (this === other || id == other.id && publicId == other.publicId)

    override fun toString() = describe(this)

    companion object {

        /** A one-line description of [store] for the log. */
        fun describe(store: Store): String =
            "Store(${store.id}, ${store.name}, ${store.country.alpha2}, ${store.timeZone?.id}, ${store.acquirerStores.map { it.acquirerStoreId }})"
    }
}
