/*
 * Joins base and child tag, via toString, through the shared LogTagger pool.
 */
package io.renbeza.client.meta.logging

import io.renbeza.client.meta.log.LogTagger

@ExperimentalLogging
internal fun buildTag(baseTag: String, tag: Any?, tagMapper: TagResolver? = null) = LogTagger.pool.buildFullTag(tagMapper, baseTag = baseTag, childTag = tag?.toString())
