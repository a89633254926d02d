/*
 * Abstracts numeric log levels: comparing them with min and max, checking loggability, naming them
 * through kind, walking a parent and child chain, and copying at a new level.
 */
package io.renbeza.client.meta.logging

/**
 * Numeric log levels that can be compared, merged, checked and named.
 */
interface Levelable {
    val kind: Levels

    val level: Int

    val name get() = kind.nameOf(level)

    fun min(levelA: Int, levelB: Int): Int
    fun max(levelA: Int, levelB: Int): Int

    fun isEnabled(level: Int) = isLoggable(level)
    fun isLoggable(tag: LogTag, level: Int): Boolean
    fun isLoggable(levelA: Int, levelB: Int?): Boolean
    fun isLoggable(level: Int): Boolean

    fun getParent(): Levelable?

    fun getChild(): Levelable?

    fun withLevel(level: Int?): Levelable
}
