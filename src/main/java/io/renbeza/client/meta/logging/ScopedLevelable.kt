/*
 * Log scope whose level settings can be replaced through setLevelable.
 */
package io.renbeza.client.meta.logging

interface ScopedLevelable : LogScope {
    fun setLevelable(levelable: Levelable?)
    override val levelSettings: Levelable?
}
