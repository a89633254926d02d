/*
 * Wraps a LogHolder in a TaggedLogger carrying the given tag.
 */
package io.renbeza.client.meta.logging

@ExperimentalLogging
fun LogHolder.taggedLogger(tag: String): LazyLogger = TaggedLogger(this,tag)
