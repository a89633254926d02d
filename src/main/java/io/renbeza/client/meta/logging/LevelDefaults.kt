package io.renbeza.client.meta.logging

/**
 * Optional level defaults; all are `null` unless overridden.
 */
interface LevelDefaults {
    val logLevel: Int? get() = null

    /**
     * Returning null leaves this bound unset for the implementor.
     */
    fun defaultMin(): Int? = null

    fun defaultMax(): Int? = null
}
