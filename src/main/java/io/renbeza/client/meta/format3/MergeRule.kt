/*
 * Declares one shared merge trait that also serves as an alignment.
 */
package io.renbeza.client.meta.format3

object MergeRule : NamedTrait("merge", 150), Alignment
