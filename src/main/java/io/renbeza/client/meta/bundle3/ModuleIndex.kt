/*
 * Read-only index of modules by integer id; iterating it walks moduleIds, get returns a module's
 * MessageSet, and lookup maps a bundle key to strings.
 */
package io.renbeza.client.meta.bundle3

import android.os.PersistableBundle
import io.renbeza.client.meta.activity.MessageSet

interface ModuleIndex: Iterable<Int> {
    val version: Int
    val count: Int
    override fun iterator(): Iterator<Int> = moduleIds.iterator()
    fun get(module: Int): MessageSet?
    fun lookup(key: BundleKey<PersistableBundle>): Set<String>?
    val moduleIds: Set<Int>
}
