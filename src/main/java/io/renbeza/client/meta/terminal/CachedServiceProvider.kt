/*
 * Interns payment service providers by id in a shared concurrent map; equality, hashing and
 * toString use only the id.
 */
package io.renbeza.client.meta.terminal

import io.renbeza.client.notAvailable
import io.renbeza.client.domain.PaymentServiceProvider

import java.util.concurrent.ConcurrentHashMap

internal class CachedServiceProvider private constructor(override val id: String, name: String?) : PaymentServiceProvider {

    override val name: String? = name

    companion object {

        private val cache = ConcurrentHashMap<String, CachedServiceProvider>(4, 1f)

        fun getOrCreate(id: String, name: String? = null) = cache.let {
            // On a miss, putIfAbsent keeps whichever instance another thread stored first, so
            // racing callers share one object; a name passed for an already cached id is ignored.
            it[id] ?: CachedServiceProvider(id, if (name.notAvailable()) null else name).let { provider ->
                it.putIfAbsent(id, provider) ?: provider
            }
        }

    }

    override fun equals(other: Any?) = other is CachedServiceProvider && (this === other || id == other.id)
    override fun hashCode() = id.hashCode()
    override fun toString() = id

}
