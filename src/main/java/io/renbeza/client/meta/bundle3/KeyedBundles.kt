/*
 * Names the bundle keys a protocol format uses, with one primary key; iterating walks keySet.
 */
package io.renbeza.client.meta.bundle3

import android.os.PersistableBundle

interface KeyedBundles : Iterable<BundleKey<PersistableBundle>> {

    val keySet: Set<BundleKey<PersistableBundle>>

    val format: Int

    val primaryKey: BundleKey<PersistableBundle>

    override fun iterator(): Iterator<BundleKey<PersistableBundle>> {
        return keySet.iterator()
    }

}
