package io.renbeza.client.meta.dispatch

internal interface CapabilityFilter {

    /**
     * Defaults to a single filter.
     */
    val size: Int get() = 1

    /**
     * Default ignores both arguments and returns this filter.
     */
    fun pick(left: Boolean, recursive: Boolean = false): CapabilityFilter {
        return this
    }

    fun accepts(capabilities: RenbezaCapabilities): Boolean

}
