/*
 * Holds the default record-pool size that LogTagger uses when no tagPoolSize is given.
 */
package io.renbeza.client.meta.log

object Limits {
    const val DEFAULT_POOL_SIZE = 100
}
