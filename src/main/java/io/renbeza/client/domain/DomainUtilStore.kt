/*
 * Queries a nullable Store's acquirer stores and destructures Store and AcquirerStore. A null
 * store counts as empty, so contains returns false and both id sets come back empty.
 */
@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

typealias PartnerId = String

/**
 * Matching ignores case, so "AB12" matches a stored "ab12"; a null id never matches.
 */
fun Store?.contains(acquirerStoreId: String?) =
    this != null && acquirerStoreId != null && acquirerStores.any { it.acquirerStoreId.equals(acquirerStoreId, ignoreCase = true) }

fun Store?.acquirerStoreIds() =
    this?.acquirerStores?.map { it.acquirerStoreId }?.toSet() ?: emptySet()

/**
 * Acquirer stores without a processor are skipped, and duplicate processors collapse.
 */
fun Store?.processors() =
    this?.acquirerStores?.mapNotNull { it.processor }?.toSet() ?: emptySet()

operator fun Store.component1() = id

/**
 * This component is the derived id set, not the acquirerStores list.
 */
operator fun Store.component2() = acquirerStoreIds()

operator fun Store.component3() = name

operator fun Store.component4() = address

operator fun Store.component5() = zip

operator fun Store.component6() = city

operator fun Store.component7() = country

operator fun Store.component8() = phone

operator fun Store.component9() = businessRegistrationNumber

operator fun Store.component10() = timeZone

operator fun Store.component11() = partnerId

operator fun AcquirerStore.component1() = processor

operator fun AcquirerStore.component2() = acquirerStoreId

operator fun AcquirerStore.component3() = id
