package io.renbeza.client.meta.logging

/**
 * Optional level defaults; both are `null` unless overridden.
 */
interface LevelDefaults {
    /**
     * Returning null leaves this bound unset for the implementor.
     */
    fun defaultMin(): Int? = null

    fun defaultMax(): Int? = null
}
