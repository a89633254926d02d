@file:JvmName("ConfigUtil")
@file:JvmMultifileClass

package io.renbeza.client.config

import io.renbeza.client.domain.Store

/**
 * Gives the [StoreReference.reference] of the receiver, but only if its
 * [StoreReference.type] is [type]; otherwise `null`.
 *
 * @param T the reference type
 * @param type the type the reference needs to have to be given
 * @see [StoreReference]
 * @see [StoreReferenceType]
 */
fun <T> StoreReference<T>?.reference(type: StoreReferenceType) =
    this?.takeIf { it.type == type }?.reference

/**
 * `component1` function for [StoreReference] that gives access to the [StoreReference.reference].
 *
 * @receiver the [StoreReference] to return the [StoreReference.reference] for
 * @see [StoreReference]
 */
operator fun <T: Any> StoreReference<T>.component1(): T =
    reference

/**
 * `component2` function for [StoreReference] that gives access to the [StoreReference.type].
 *
 * @receiver the [StoreReference] to return the [StoreReference.type] for
 * @return the type for the related [StoreReference.reference]
 * @see [StoreReference]
 */
operator fun StoreReference<*>.component2(): StoreReferenceType =
    type

/**
 * `component3` function for [StoreReference] that gives access to the [StoreReference.nullable].
 *
 * @receiver the [StoreReference] to return the [StoreReference.nullable] for
 * @return whether the [StoreReference.reference] can also be `null`
 * @see [StoreReference]
 */
operator fun StoreReference<*>.component3(): Boolean =
    nullable

/** Gives a [non-nullable][StoreReference.nullable] copy of the receiver if it is nullable, else the receiver itself. */
fun <T> StoreReference<T>?.nonNullable(): StoreReference<T>? =
    this?.takeIf { it.nullable }?.run { StoreReference.of(reference, type, false) } ?: this

/** Gives a [nullable][StoreReference.nullable] copy of the receiver if it is not nullable, else the receiver itself. */
fun <T> StoreReference<T>?.nullable(): StoreReference<T>? =
    this?.takeIf { !it.nullable }?.run { StoreReference.of(reference, type, true) } ?: this

/** @see StoreReferenceType.ACQUIRER_STORE_ID */
inline fun acquirerStoreIdReferenceOf(acquirerStoreId: String?, nullable: Boolean = true): StoreReference<String> =
    StoreReference.of(acquirerStoreId, StoreReferenceType.ACQUIRER_STORE_ID, nullable)

/** @see StoreReferenceType.STORE_ID */
inline fun storeIdReferenceOf(storeId: Long, nullable: Boolean = true): StoreReference<Long> =
    StoreReference.of(storeId, StoreReferenceType.STORE_ID, nullable)

/** @see StoreReferenceType.PARTNER_ID */
fun partnerStoreIdReferenceOf(partnerStoreId: String?, nullable: Boolean = true): StoreReference<String> =
    StoreReference.of(partnerStoreId, StoreReferenceType.PARTNER_ID, nullable)

/** @see storeReferenceOf */
inline fun Store?.toStoreReference(): StoreReference<Store>? =
    this?.let { storeReferenceOf(it) }

/** @see StoreReferenceType.STORE */
inline fun storeReferenceOf(store: Store): StoreReference<Store> =
    StoreReference.of(store, StoreReferenceType.STORE)
