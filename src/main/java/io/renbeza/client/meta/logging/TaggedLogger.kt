/*
 * Builds its logger lazily by adding subTag to the parent's current logger.
 */
package io.renbeza.client.meta.logging

open class TaggedLogger(val parent: LogHolder, private val subTag: String) : LazyLogger() {
    override fun createLog(): Logger2 = parent.log.plus(subTag)
}
