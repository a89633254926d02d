package io.renbeza.client.domain

import java.util.TimeZone

/**
 * A merchant's store at Renbeza, with the acquirer stores it takes payments through.
 */
interface Store {

    val id: Long

    val acquirerStores: List<AcquirerStore>

    /** The single acquirer store id older protocols know a store by: that of its first acquirer store. */
    val acquirerStoreId: String? get() = acquirerStores.firstOrNull()?.acquirerStoreId

    val name: String?

    val address: String? get() = null

    val zip: String? get() = null

    val city: String? get() = null

    val country: Country

    val phone: String? get() = null

    val businessRegistrationNumber: String? get() = null

    val timeZone: TimeZone?

    val partnerId: String? get() = null

}
